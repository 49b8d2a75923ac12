/*
 * Holds the screen state for the final-frame view and passes user events to a Listener, which in
 * the shown code is FinalFrameViewModel. Fields wrapped in mutableStateOf are Compose state, so
 * the UI recomposes when the listener changes them. The remaining fields are plain references that
 * are set from outside.
 */
package com.solroro.studio.screens.timelapses.components.finalFrameView

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.screens.crop.CropScreenController
import com.solroro.studio.services.DialogBoxSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FinalFrameUIState(val listener: Listener) : KoinComponent {
    interface Listener {
        fun onPermissionDenied()
        fun onBackPress()
        fun setFindActivityCallback(callback: () -> ComponentActivity?)
        fun onPictureTaken(bitmap: Bitmap?)
        fun onImagePickerBtn()
        fun cameraViewOffsetMeasured(offsetY: Float)
        fun onImageCropperDone(uri: Uri?)
        fun imagePickedFromGallery(uri: Uri?)
    }

    /**
     * Injected through Koin, which is why the class implements KoinComponent.
     */
    val dialogBoxSvc by inject<DialogBoxSvc>()
    val cropScreenController = CropScreenController()

    /**
     * Stays null until assigned; while it is null, onImagePickerBtn does nothing.
     */
    var imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>? = null
    var finalFramePreviewVisible by mutableStateOf(false)
    var imageCropperVisible by mutableStateOf(false)
    /**
     * Whole pixels, rounded from the float that cameraViewOffsetMeasured receives.
     */
    var cameraViewOffset by mutableIntStateOf(0)
    var takenPicture by mutableStateOf<Bitmap?>(null)
    var galleryImageUri by mutableStateOf<Uri?>(null)
    /**
     * Called by back press only when neither the preview nor the cropper is visible.
     */
    var onCancel: (() -> Unit)? = null
}
