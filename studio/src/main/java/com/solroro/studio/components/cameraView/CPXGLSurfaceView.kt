/*
 * Configures a GLSurfaceView for RGBA 8888 colour, 16-bit depth, no stencil and OpenGL ES 2, all
 * before any renderer is set.
 */
package com.solroro.studio.components.cameraView

import android.content.Context
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView

class CPXGLSurfaceView(context: Context) : GLSurfaceView(context) {

    init {
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        getHolder().setFormat(PixelFormat.RGBA_8888)
        setEGLContextClientVersion(2)
    }

}
