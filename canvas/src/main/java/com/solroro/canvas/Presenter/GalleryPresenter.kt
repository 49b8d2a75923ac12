/*
 * Drives a paged gallery view from a model. Loading the view, requesting an update or clicking a
 * category reloads the data and replaces the items behind a spinner. Reaching the end of the
 * scroll fetches the next part and appends it. The paging offset lives in the model, and the view
 * reads and writes it through this presenter.
 */
package com.solroro.canvas.Presenter

import android.content.Context

import com.solroro.canvas.Contracts.IGalleryContract
import com.solroro.canvas.Model.GalleryModel

import java.lang.ref.WeakReference

class GalleryPresenter(var context: WeakReference<Context>, var v: WeakReference<IGalleryContract.IView>) : IGalleryContract.IPresenter {

    private var model: IGalleryContract.IModel = GalleryModel(context)

    override fun categoryClicked() {
        v.get()?.showSpinner()
        model.reload { _, data ->
            v.get()?.setGalleryItems(data)
            v.get()?.hideSpinner()
        }
    }

    override fun setDataOffset(offset: Int) {
        model.offset = offset
    }

    override fun getDataOffset(): Int {
        return model.offset
    }

    override fun scrollReachedEnd() {
        loadNextPart()
    }

    override fun viewLoaded() {
        updateRequested()
    }

    override fun updateRequested() {
        v.get()?.showSpinner()
        model.reload { _, data ->
            v.get()?.setGalleryItems(data)
            v.get()?.hideSpinner()
        }
    }

    override fun handleUnknownError() {
        v.get()?.showUnknownError()
    }

    override fun pictureSelectCancelled() {
        v.get()?.pictureSelectCancelled()
    }



    private fun loadNextPart() {
        // At offset zero nothing is shown yet, so the full spinner is used. Otherwise the smaller
        // loading-more animation plays below the existing items.
        if (model.offset == 0)
            v.get()?.showSpinner()
        else
            v.get()?.showLoadingMoreAnim()
        model.loadNextPart { _, data ->
            v.get()?.addGalleryItems(data)
            v.get()?.hideLoadingMoreAnim()
            // Both indicators are hidden because either one may have been shown.
            v.get()?.hideSpinner()
        }
    }
}
