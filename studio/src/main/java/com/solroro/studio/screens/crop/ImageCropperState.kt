/*
 * Tracks the crop screen's loading flag together with its cropper controller. Loading starts on, a
 * click turns it on and fires the crop hook, and a result or load turns it off.
 */
package com.solroro.studio.screens.crop

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.components.imageCropperView.ImageCropperViewController

class ImageCropperState(private val onCropResult: (Uri) -> Unit) {
    val cropViewController = ImageCropperViewController()
    var showLoading by mutableStateOf(true)

    fun onCropClick() {
        showLoading = true
        // If the cropper hasn't set cropImage, nothing runs and loading stays on.
        cropViewController.cropImage?.invoke()
    }

    fun onCropResult(uri: Uri) {
        showLoading = false
        onCropResult.invoke(uri)
    }

    fun onScreenLoaded() {
        showLoading = false
    }
}
