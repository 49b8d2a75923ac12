/*
 * Holds the Compose-observable flags that pick which step of adding a space post is on screen: the
 * camera, the gallery picker or the image cropper. It also holds the picker launcher and the
 * picked URI. User events go to the listener, which updates these fields in turn. showImagePicker
 * leaves the camera for the picker, and reset returns to the starting camera state.
 */
package com.solroro.studio.components.space.addPost

import android.graphics.Bitmap
import android.net.Uri

import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.solroro.studio.screens.crop.CropScreenController

class AddSpacePostUIState(
    val listener: Listener,
) {
    var cameraScreenVisible by mutableStateOf(true) // show camera screen at start.
    /**
     * Set by the listener from the picker's onStart flag; when true, cancelling the cropper calls
     * onCancel instead of going back to the camera.
     */
    var predefinedImage by mutableStateOf(false)
    var imageCropperVisibility by mutableStateOf(false)

    val cropScreenController = CropScreenController()

    var onCancel: (() -> Unit)? = null

    /**
     * The launch call is skipped while this is null, so the UI must assign it before
     * showImagePicker can open anything.
     */
    var imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>? = null

    var galleryImageUri: Uri? = null

    fun showImagePicker() {
        cameraScreenVisible = false
        imagePickerLauncher?.launch("image/*")
    }

    /**
     * galleryImageUri and onCancel are left as they are; only the three visibility flags go back
     * to their starting values.
     */
    fun reset() {
        predefinedImage = false
        imageCropperVisibility = false
        cameraScreenVisible = true
    }

    interface Listener {
        fun setFindActivityCallback(callback: () -> ComponentActivity?)
        fun setOnPictureTakenCallback(callback: (Bitmap) -> Unit)

        // permission revoked
        fun onPermissionDenied()

        // on pick image from gallery
        fun imagePickedFromGallery(uri: Uri?, onStart: Boolean)

        // on cropper done
        fun onImageCropperDone(uri: Uri?)

        // on cropper cancelled
        fun onImageCropperCancel()

        // on take a picture
        fun onPictureTaken(bitmap: Bitmap?)
    }
}
