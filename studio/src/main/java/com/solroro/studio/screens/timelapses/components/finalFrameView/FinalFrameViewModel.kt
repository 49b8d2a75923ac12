/*
 * Implements the Listener that its own FinalFrameUIState reports to, and answers each screen event
 * by changing that shared state, which the UI observes. A final frame can come from two paths. A
 * camera picture goes straight to the preview. A gallery image first opens the cropper, and its
 * cropped result is loaded as a bitmap and then previewed. Back presses close these layers in
 * order, and the permission dialog needs an Activity from a callback that the UI has to register
 * first.
 */
package com.solroro.studio.screens.timelapses.components.finalFrameView

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.utils.localized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.math.roundToInt

class FinalFrameViewModel : ViewModel(), KoinComponent, FinalFrameUIState.Listener {

    private val dialogBoxSvc by inject<DialogBoxSvc>()
    private val bitmapSvc by inject<BitmapSvc>()
    /**
     * Passes itself as the listener, so every event the UI sends through uiState arrives at this
     * class.
     */
    val uiState = FinalFrameUIState(this)

    /**
     * If this was never set, or returns null, the settings button in the permission dialog does
     * nothing.
     */
    private var findActivity: (() -> ComponentActivity?)? = null

    override fun setFindActivityCallback(callback: () -> ComponentActivity?) {
        findActivity = callback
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
                        findActivity?.invoke()?.let {
                            // Opens the system details page for this app's own package, so the
                            // user can grant the camera permission there.
                            it.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:${it.packageName}")
                                ).apply {
                                    addCategory(Intent.CATEGORY_DEFAULT)
                                    // Assigning flags replaces any flags already set, leaving only
                                    // NEW_TASK.
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                            )
                        }
                    }
                )
            )
        )
    }

    /**
     * Only the first matching layer closes. If the preview and the cropper are both visible, the
     * first press hides just the preview, and a second press hides the cropper.
     */
    override fun onBackPress() {
        when {
            uiState.finalFramePreviewVisible -> uiState.finalFramePreviewVisible = false
            uiState.imageCropperVisible -> uiState.imageCropperVisible = false
            else -> uiState.onCancel?.invoke()
        }
    }

    override fun onPictureTaken(bitmap: Bitmap?) {
        // A null bitmap is stored as it is, and the preview is still shown.
        uiState.takenPicture = bitmap
        uiState.finalFramePreviewVisible = true
    }

    override fun onImagePickerBtn() {
        uiState.imagePickerLauncher?.launch("image/*")
    }

    override fun cameraViewOffsetMeasured(offsetY: Float) {
        // Rounds to the nearest whole pixel, for example 12.6 becomes 13.
        uiState.cameraViewOffset = offsetY.roundToInt()
    }

    override fun imagePickedFromGallery(uri: Uri?) {
        // A null uri leaves the state unchanged, and the cropper stays closed.
        if (uri == null) {
            return
        }
        uiState.galleryImageUri = uri
        uiState.imageCropperVisible = true
    }

    override fun onImageCropperDone(uri: Uri?) {
        if (uri == null) {
            return
        }
        // If this returns null, nothing changes: the cropper stays open and no preview is shown.
        val bitmap = bitmapSvc.loadBitmapFromLocalUri(uri)
        if (bitmap != null) {
            uiState.takenPicture = bitmap
            uiState.imageCropperVisible = false
            uiState.finalFramePreviewVisible = true
            // The crop view is reset after the switch to the preview, so the next crop starts
            // fresh. If no reset callback is registered, this does nothing.
            uiState.cropScreenController.resetCropView?.invoke()
        }
    }
}
