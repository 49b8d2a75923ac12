/*
 * Defines the roles for turning a personal photo into processed presets: image selection, face
 * detection, cropping, processing with FDOGParams, and saving or reloading configurations. The
 * presenter sits between the view's UI events and the model's image work. Storage permission
 * requests go out through the view.
 */
package com.solroro.canvas.Contracts

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri

import com.solroro.canvas.Utils.Filter.FDOGParams
import com.yalantis.ucrop.model.MatrixInfo

interface IPersonalPhotosContract {
    interface IView {
        /**
         * matrixInfo defaults to null, so a caller without a uCrop MatrixInfo can leave it out.
         */
        fun startCropper(imagePath: String, bb: Rect?, matrixInfo: MatrixInfo? = null)
        fun processingStarted()
        fun processAndShowFirstPreset(backgroundRemoved: Boolean)
        fun updatePictureAtPosition(position: Int)
        fun showError()
        fun showConfiguration(savedItem: ISavedItemsContract.SavedItem, wasBackgroundRemoved: Boolean)
        fun setSaveItemButtonEnabled(enabled: Boolean)
        fun resetSaveItemBtn()
        fun showLoading()

        fun requestStoragePermissions()

        fun showItemSavedNotification()
        fun showItemSaveError()
    }

    interface IPresenter {
        fun imageCropped()
        fun faceDetectionComplete(imagePath: String, bb: Rect?)
        fun imageSelected(data: Intent)
        fun presetsProcessingStarted()
        /**
         * The default body returns null without processing, so a presenter that does not override
         * it yields no bitmap. Both flags default to false.
         */
        fun processImageWithPreset(preset: FDOGParams, needVectorize: Boolean = false, saveImages: Boolean = false): Bitmap? { return null }
        fun processingCancelled()
        fun pictureProcessed(index: Int)
        fun btnSaveItemClicked(preset: FDOGParams)
        fun checkLastConfiguration(deletedItemId: String)
        fun loadConfigurationForId(id: String)
        fun originalImageChanged(uri: Uri, imageSetCallback: (success: Boolean)->Unit)
        fun saveCurrentConfiguration(preset: FDOGParams, callback: (ok: Boolean)->Unit)
        fun removeLastConfiguration()
        /**
         * imageSet and onDestroy have empty default bodies, so overriding them is optional.
         */
        fun imageSet() {}
        fun permissionGranted()
        fun permissionsRequired()

        fun onDestroy() {}
    }

    interface IModel {
        fun getCroppedImage(): Bitmap?
        fun setCroppedImage(uri: Uri, callback: (success: Boolean)->Unit)
        fun stopProcessing()
        fun processPresets()
        fun onDestroy()
        fun markFavDirForItem(position: Int, dir: String)

        fun detectFaces()
        /**
         * Same defaults as the presenter's version, but with no body, so every model must
         * implement it.
         */
        fun processImageWithPreset(preset: FDOGParams, needVectorize: Boolean = false, saveImages: Boolean = false): Bitmap?
        fun tryDetectFaces(data: Intent)
    }
}
