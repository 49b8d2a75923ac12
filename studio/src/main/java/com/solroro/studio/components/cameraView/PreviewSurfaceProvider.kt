/*
 * Supplies the CameraX preview with a Surface over the given SurfaceTexture, sized to the stored
 * resolution. The Surface is released on the executor once CameraX reports that it no longer uses
 * it.
 */
package com.solroro.studio.components.cameraView

import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import java.util.concurrent.Executor

/** Hands CameraX a Surface on the renderer's SurfaceTexture, sized to the preview resolution. */
class PreviewSurfaceProvider(
    private val surfaceTexture: SurfaceTexture,
    private val size: Size,
    private val executor: Executor
) : Preview.SurfaceProvider {
    override fun onSurfaceRequested(request: SurfaceRequest) {
        // The default buffer size is set before the Surface is created, so the camera's frames
        // arrive at this size.
        surfaceTexture.setDefaultBufferSize(size.width, size.height)
        val surface = Surface(surfaceTexture)
        request.provideSurface(surface, executor) { surface.release() }
    }
}
