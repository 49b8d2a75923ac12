/*
 * Connects a personal-photos view with its model. Once storage permission is granted, faces are
 * detected and the result opens the cropper. The cropped image is then read from the cache
 * directory and given to the model, which processes presets and reports each finished picture by
 * index. The presenter keeps the last processed bitmap so a save can store it as a thumbnail along
 * with the preset and the cropped image. It also remembers the last saved item's id so the save
 * button can be reset when that item is deleted.
 */
package com.solroro.canvas.Presenter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri

import com.solroro.canvas.Contracts.IPersonalPhotosContract
import com.solroro.canvas.Model.PersonalPhotosModel
import com.solroro.canvas.Utils.Filter.FDOGParams
import com.solroro.canvas.View.Activity.CropImageActivity

import java.io.File
import java.lang.ref.WeakReference

class FineTunePPPresenter(var context: WeakReference<Context>, var v: WeakReference<IPersonalPhotosContract.IView>) : IPersonalPhotosContract.IPresenter {

    var model: IPersonalPhotosContract.IModel = PersonalPhotosModel(context, this)
    var lastVectorizedBitmap: Bitmap? = null
    var lastSavedItemId = ""
    /**
     * Built from a context that must still be alive at construction time, because the !! throws if
     * the reference is already cleared.
     */
    var savedItemsUtils: SavedItemsPPUtils = SavedItemsPPUtils(context.get()!!)

    override fun faceDetectionComplete(imagePath: String, bb: Rect?) {
        v.get()?.startCropper(imagePath, bb)
    }

    override fun permissionsRequired() {
        v.get()?.requestStoragePermissions()
    }

    override fun permissionGranted() {
        model.detectFaces()
    }

    override fun presetsProcessingStarted() {
        v.get()?.processingStarted()
    }

    override fun pictureProcessed(index: Int) {
        v.get()?.updatePictureAtPosition(index)
    }

    override fun imageCropped() {
        // Cleared so that a save attempted before the new image is processed fails instead of
        // storing the previous image's bitmap.
        lastVectorizedBitmap = null
        // The cropped image comes from a fixed file name in the cache directory, shared with
        // CropImageActivity through its FILE_NAME constant.
        val croppedImageUri = Uri.fromFile(File(context.get()!!.cacheDir, CropImageActivity.FILE_NAME))
        model.setCroppedImage(croppedImageUri) { result -> v.get()?.processAndShowFirstPreset(result) }
    }

    override fun originalImageChanged(uri: Uri, imageSetCallback: (Boolean) -> Unit) {
        model.setCroppedImage(uri) { result ->
            imageSetCallback(result)
            // Presets are processed only after the caller's callback has run, and this happens
            // whether the image was set successfully or not.
            model.processPresets()
        }
    }

    override fun imageSet() {
        model.processPresets()
    }

    override fun processImageWithPreset(preset: FDOGParams, needVectorize: Boolean, saveImages: Boolean): Bitmap? {
        val bitmap = model.processImageWithPreset(preset, needVectorize, saveImages)
        // Kept for the next save, whether or not the bitmap was vectorized.
        lastVectorizedBitmap = bitmap
        return bitmap
    }

    override fun imageSelected(data: Intent) {
        model.tryDetectFaces(data)
    }

    override fun processingCancelled() {
        model.stopProcessing()
    }


    /* --- Here and below: Saved items logic --- */

    override fun removeLastConfiguration() {
        savedItemsUtils.removeConfiguration(lastSavedItemId)
    }

    override fun checkLastConfiguration(deletedItemId: String) {
        if (lastSavedItemId == deletedItemId)
            v.get()?.resetSaveItemBtn()
    }

    override fun btnSaveItemClicked(preset: FDOGParams) {
        // The button stays disabled until the background save reports back. The saved notification
        // appears before the result is known, and an error follows only if the save fails.
        v.get()?.setSaveItemButtonEnabled(false)
        v.get()?.showItemSavedNotification()
        saveCurrentConfiguration(preset) { result: Boolean ->
            if (!result)
                v.get()?.showItemSaveError()
            v.get()?.setSaveItemButtonEnabled(true)
        }
    }

    override fun saveCurrentConfiguration(preset: FDOGParams, callback: (Boolean) -> Unit) {
        // Runs on a new thread, so the callback is called off the main thread. A missing bitmap or
        // any exception from saving reports false, and lastSavedItemId changes only when the save
        // succeeds.
        Thread {
            try {
                val bitmap = lastVectorizedBitmap ?: throw Exception()
                lastSavedItemId = savedItemsUtils.saveConfigurationAndThumbnail(preset, bitmap, model.getCroppedImage())
            } catch (e: Exception) {
                callback(false)
                return@Thread
            }
            callback(true)
        }.start()
    }

    override fun loadConfigurationForId(id: String) {
        // Cleared so that saving is refused until a preset is processed again for the loaded
        // image.
        lastVectorizedBitmap = null
        v.get()?.showLoading()
        val fullItem = savedItemsUtils.loadConfigurationForId(id)
        if(fullItem != null) {
            // Stops any preset processing that is still running before the original image is
            // replaced.
            processingCancelled()
            lastSavedItemId = id
            originalImageChanged(fullItem.originalImageUri) { result ->
                if(fullItem.configuration is FDOGParams) {
                    v.get()?.showConfiguration(fullItem, result)
                } else {
                    v.get()?.showError()
                }
            }
        } else {
            v.get()?.showError()
        }
    }

    override fun onDestroy() {
        model.onDestroy()
    }
}
