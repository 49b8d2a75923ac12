/*
 * Embeds a CameraView in Compose, starts it against the current lifecycle owner, and fills the
 * controller's slots so callers can take a preview snapshot or tear the camera down.
 */
package com.solroro.studio.components.cameraView

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun CameraNativeView(
    controller: CameraNativeViewController,
    onPictureTaken: (Bitmap) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Each lambda captures this cameraView, so the controller drives the view the factory created.
    fun setupController(cameraView : CameraView) {
        controller.takePicture = {
            cameraView.takePreviewSnapshot { bitmap ->
                onPictureTaken(bitmap)
            }
        }

        controller.destroy = {
            cameraView.destroy()
        }
    }

    AndroidView(
        factory = {
            CameraView(context).also { cameraView ->
                cameraView.startCamera(lifecycleOwner)
                setupController(cameraView)
            }
        },
        modifier = modifier
    )
}
