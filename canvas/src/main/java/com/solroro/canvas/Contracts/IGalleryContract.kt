/*
 * Defines the roles of a paged gallery. The presenter reacts to scrolling and refresh, the model
 * fetches items in parts tracked by an offset, and the view shows, appends or updates them and can
 * open a cropper.
 */
package com.solroro.canvas.Contracts

import android.graphics.Rect
import android.net.Uri

import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.View.IBaseView

interface IGalleryContract {
    interface IPresenter {
        fun viewLoaded()
        fun scrollReachedEnd()
        fun updateRequested()
        /**
         * These mirror the model's getOffset and setOffset, so the paging position can be read and
         * set from the presenter side.
         */
        fun getDataOffset(): Int
        fun setDataOffset(offset: Int)
        fun categoryClicked()
        fun pictureSelectCancelled()
        fun handleUnknownError()
    }


    interface IView : IBaseView {
        fun showSpinner()
        fun hideSpinner()
        fun showLoadingMoreAnim()
        fun hideLoadingMoreAnim()
        fun setGalleryItems(items: ArrayList<GalleryItemDataModel>)
        fun updatePictureAtPosition(position: Int)
        fun startCropper(image: Uri, bb: Rect?)
        fun addGalleryItems(items: ArrayList<GalleryItemDataModel>)

        fun pictureSelectCancelled()
        fun showUnknownError()
    }

    interface IModel {
        /**
         * Both fetches report a success flag together with a non-null list of items.
         */
        fun loadNextPart(callback: (success: Boolean, parts: ArrayList<GalleryItemDataModel>)->Unit)
        fun reload(callback: (success: Boolean, parts: ArrayList<GalleryItemDataModel>)->Unit)

        var offset: Int

        /**
         * Favourite changes take the whole item rather than an index.
         */
        fun addToFav(item: GalleryItemDataModel)
        fun removeFromFav(item: GalleryItemDataModel)
    }
}
