/*
 * Connects SavedVideosFragment to SavedVideosModel. Each method asks the model for data or a
 * change and hands the result to the fragment: loading fills the list, a click opens the item's
 * video URL, and a removal deletes the video and then updates that row.
 */
package com.solroro.canvas.Presenter

import android.content.Context

import com.solroro.canvas.Model.DataModels.TimelapseDataModel
import com.solroro.canvas.Model.SavedVideosModel
import com.solroro.canvas.View.Fragment.SavedVideosFragment

class SavedVideosPresenter(val context: Context, val view: SavedVideosFragment) {
    val model = SavedVideosModel(context)

    fun viewLoaded() {
        val videos = model.getSavedVideos()
        view.addItemsToAdapter(videos)
    }

    fun videoItemClicked(item: TimelapseDataModel) {
        val url = model.getTimelapseVideoUrl(context, item.projectId, item.id)
        view.showVideoFragmentForUrl(url)
    }

    fun removeVideo(position: Int, item: TimelapseDataModel) {
        model.removeVideo(item)
        view.updateRemovedItemView(position)
    }
}
