/*
 * Defines the roles of an experience feed screen. The presenter takes lifecycle and refresh
 * events, the model loads feed data by id through callbacks, and the view shows, appends or nests
 * feed items.
 */
package com.solroro.canvas.Contracts

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.View.IBaseView

interface IExperienceFeedContract {

    interface IPresenter {
        fun viewLoaded()
        fun setFeedId(id: String)
        fun setIsMainHomeFeed(value: Boolean)
        fun updateRequested()
    }

    interface IView: IBaseView {
        fun showLoading(withBlackOverlay: Boolean)
        fun hideLoading()
        fun setItems(items: ArrayList<ExperienceFeedDataModel.FeedItem>)
        fun addItems(items: ArrayList<ExperienceFeedDataModel.FeedItem>)
        fun showSubFeed(feedId: String?, items: ArrayList<ExperienceFeedDataModel.FeedItem>?)
        fun setIsFeedProtected(isProtected: Boolean)
    }

    interface IModel {
        /**
         * Both loaders pass an ok flag with a non-null FeedDataModel, so the callback gets a data
         * object even when ok is false.
         */
        fun reload(feedId: String, callback: (ok: Boolean, data: ExperienceFeedDataModel.FeedDataModel?)->Unit)
        fun loadFeed(feedId: String, callback: (ok: Boolean, data: ExperienceFeedDataModel.FeedDataModel?)->Unit)
        var isMainHomeFeed: Boolean
    }
}
