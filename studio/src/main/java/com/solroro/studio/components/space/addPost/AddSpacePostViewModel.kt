/*
 * Implements the UI state's listener and turns camera shots and cropped gallery images into
 * bitmaps passed to the registered picture-taken callback. Camera shots are cut to a centred
 * square, downscaled and announced with a shutter sound. Gallery images go through the cropper
 * first, then are loaded from the cropper's URI and downscaled. The UI must register both
 * callbacks through the setters first; until then, finished pictures and the settings shortcut are
 * quietly dropped. Missing permission is answered with a dialog that can open the app's system
 * settings page.
 */
package com.solroro.studio.components.space.addPost

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel

import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.services.AudioSvc
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.utils.downScale
import com.solroro.studio.utils.localized

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AddSpacePostViewModel(): ViewModel(), KoinComponent, AddSpacePostUIState.Listener {
    val uiState = AddSpacePostUIState(this)
    /**
     * Passed to downScale for every bitmap this class delivers.
     */
    private val dstImageSize = 1080
    /**
     * Needed only by the permission dialog's positive button; if it is unset or returns null, that
     * button does nothing.
     */
    private var findActivity: (() -> ComponentActivity?)? = null
    private var onPictureTakenCallback: ((Bitmap) -> Unit)? = null

    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val bitmapSvc: BitmapSvc by inject()
    private val audioSvc: AudioSvc by inject()

    override fun setFindActivityCallback(callback: () -> ComponentActivity?) {
        findActivity = callback
    }
    override fun setOnPictureTakenCallback(callback: (Bitmap) -> Unit) {
        onPictureTakenCallback = callback
    }


    override fun onPermissionDenied() {
        dialogBoxSvc.showRegularDialogBox(
            title = "SpacePermissionDialogBoxTitle".localized(),
            body = "SpacePermissionCameraDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxCancel".localized,
                    color = DialogBoxButtonColor.Neutral,
                ),
                DialogBoxButtonModel(
                    text = "SpacePermissionDialogBoxPositiveAction".localized,
                    color = DialogBoxButtonColor.Positive,
                    action = {
                        findActivity?.invoke()?.let { activity ->
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${activity.packageName}")
                            ).apply {
                                addCategory(Intent.CATEGORY_DEFAULT)
                                // Plain assignment, so this replaces any flags already on the
                                // intent rather than adding to them.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            activity.startActivity(intent)
                        }
                    }
                )
            )
        )
    }

    override fun imagePickedFromGallery(uri: Uri?, onStart: Boolean) {
        // A null URI comes back when the picker is dismissed without a choice, so the flow returns
        // to the camera.
        if (uri == null) {
            uiState.cameraScreenVisible = true
            return
        }
        // Remembered so that onImageCropperCancel knows whether to leave the flow through onCancel
        // or fall back to the camera.
        uiState.predefinedImage = onStart
        uiState.galleryImageUri = uri
        uiState.imageCropperVisibility = true
    }

    override fun onImageCropperDone(uri: Uri?) {
        // A null result or a bitmap that fails to load ends here without a callback, and the
        // cropper stays visible.
        if (uri == null) { return }
        val bitmap = bitmapSvc.loadBitmapFromLocalUri(uri)
        bitmap?.let {
            // Clears the crop view before the result is handed on, so a later crop starts fresh.
            uiState.cropScreenController.resetCropView?.invoke()
            val dsBitmap = bitmap.downScale(dstImageSize)
            onPictureTakenCallback?.invoke(dsBitmap)
        }
    }

    override fun onImageCropperCancel() {
        // For an image given at start there is no camera step to return to, so the cropper is
        // hidden and the caller's cancel handler runs.
        if (uiState.predefinedImage) {
            uiState.imageCropperVisibility = false
            uiState.onCancel?.invoke()
            return
        }
        uiState.imageCropperVisibility = false
        uiState.cameraScreenVisible = true
    }

    override fun onPictureTaken(bitmap: Bitmap?) {
        bitmap?.let {
            // square crop of the picture's width, vertically centered
            val width = it.width
            // For a 1080×1920 shot, the top offset is (1920 − 1080) / 2 = 420, giving a 1080×1080
            // square taken from rows 420 to 1499.
            var dsBitmap = Bitmap.createBitmap(it, 0, (it.height - width) / 2, width, width)
            dsBitmap = dsBitmap.downScale(dstImageSize)
            // Played only when a bitmap actually arrives; a null shot makes no sound and delivers
            // nothing.
            audioSvc.playSound(R.raw.camera_shutter)
            onPictureTakenCallback?.invoke(dsBitmap)
        }
    }
}
