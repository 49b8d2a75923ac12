/*
 * Renders a bundled placeholder image full screen through `GLSurfaceView` callbacks. Surface
 * creation decodes the asset and stores a `FullScreenTextureRenderer` in a shared `Ref`. A size
 * change records the width and height in shared float refs and sets the viewport. Each frame draws
 * at the stored size, and the refs let outside code see or replace what the GL thread writes.
 */
package com.solroro.studio.solroroApp.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLSurfaceView

import com.solroro.studio.utils.videoUtils.FullScreenTextureRenderer

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class TextureRenderTestRenderer(
    private val context: Context,
    private val texturerenderer: Ref.ObjectRef<FullScreenTextureRenderer?>,
    private val mWidth: Ref.FloatRef,
    private val mHeight: Ref.FloatRef
) : GLSurfaceView.Renderer {
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // `use` closes the asset stream once decoding finishes.
        val bitmap: Bitmap? = context.assets.open("space_placeholder.jpg").use { BitmapFactory.decodeStream(it) }
        texturerenderer.element = FullScreenTextureRenderer(bitmap!!)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        // The sizes are kept as floats for `draw` and rounded back to integers for the viewport.
        mWidth.element = width.toFloat()
        mHeight.element = height.toFloat()
        GLES20.glViewport(0, 0, mWidth.element.roundToInt(), mHeight.element.roundToInt())
    }

    override fun onDrawFrame(gl: GL10) {
        try {
            val fullScreenTextureRenderer = texturerenderer.element
            // The safe call skips drawing while no renderer has been stored.
            fullScreenTextureRenderer?.draw(mWidth.element, mHeight.element)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
