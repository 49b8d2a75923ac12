/*
 * Loads an experience feed for a view that is held only weakly. Each callback fetches the view
 * again and skips the update once it has been released. viewLoaded shows the loading indicator and
 * calls loadFeed, while updateRequested calls reload without showing it. On success both paths
 * deliver the items and the protected flag, and on failure they hide loading.
 */
package com.solroro.canvas.Presenter

import com.solroro.canvas.Contracts.IExperienceFeedContract
import com.solroro.canvas.Model.ExperienceFeedModel
import com.solroro.canvas.Utils.AppConfig
import java.lang.ref.WeakReference

class ExperienceFeedPresenter(var v: WeakReference<IExperienceFeedContract.IView>): IExperienceFeedContract.IPresenter {


    var model: IExperienceFeedContract.IModel = ExperienceFeedModel()
    private var curFeedId: String = ""

    override fun setIsMainHomeFeed(value: Boolean) {
        model.isMainHomeFeed = value
    }

    override fun setFeedId(id: String) {
        curFeedId = id
    }

    override fun updateRequested() {
        // While event-feed mode is on, AppConfig's event feed id overrides whatever id was set
        // through setFeedId.
        var feedId = curFeedId
        if (AppConfig.isEventFeed){
            feedId = AppConfig.eventFeedId
        }

        model.reload(feedId, callback = {isSuccess, feed ->
            if (isSuccess) {
                val view = v.get()
                // A successful result with a null feed still sets an empty list and marks the feed
                // unprotected, because both fall back to defaults.
                view?.setItems(feed?.feedItems ?: arrayListOf())
                v.get()?.setIsFeedProtected(feed?.protected == true)
            } else {
                v.get()?.hideLoading()
            }
        })
    }

    override fun viewLoaded() {
        v.get()?.showLoading(model.isMainHomeFeed)
        var feedId = curFeedId
        if (AppConfig.isEventFeed){
            feedId = AppConfig.eventFeedId
        }

        // This mirrors updateRequested exactly except that it calls loadFeed, so a change to
        // result handling belongs in both places.
        model.loadFeed(feedId, callback = { isSuccess, feed ->
            if (isSuccess) {
                val view = v.get()
                view?.setItems(feed?.feedItems ?: arrayListOf())
                v.get()?.setIsFeedProtected(feed?.protected == true)
            } else {
                v.get()?.hideLoading()
            }
        })
    }
}
