package com.solroro.studio.components.cameraView

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.solroro.studio.utils.filter.CPXGLUtils
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Told once the renderer's camera SurfaceTexture exists (on the GL thread). */
interface GLRendererListener {
    fun surfaceTexturePrepared(surfaceTexture: SurfaceTexture)
}

/** Told of the camera texture's id, and after each frame drawn from it (on the GL thread). */
interface RendererFrameCallback {
    fun onRendererFrame(surfaceTexture: SurfaceTexture)
    fun onRendererTextureCreated(textureId: Int)
}

/**
 * Draws the camera's external OES texture full screen with DirectVideo. It creates the texture
 * and its SurfaceTexture when the GL surface is created, latches the newest frame on every draw,
 * and can read one drawn frame back as a Bitmap.
 */
class GLRenderer : GLSurfaceView.Renderer {
    private var listener: GLRendererListener? = null
    private var frameCallback: RendererFrameCallback? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var directVideo: DirectVideo? = null
    private var textureId = 0
    private var width = 0
    private var height = 0
    @Volatile private var captureCallback: ((Bitmap) -> Unit)? = null

    fun setListener(listener: GLRendererListener) {
        this.listener = listener
    }

    fun setRendererFrameCallback(callback: RendererFrameCallback) {
        frameCallback = callback
        if (textureId != 0) callback.onRendererTextureCreated(textureId)
    }

    /** The callback gets the next frame drawn. */
    fun captureBitmap(callback: (Bitmap) -> Unit) {
        captureCallback = callback
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        directVideo = DirectVideo(textureId)
        surfaceTexture?.release()
        val st = SurfaceTexture(textureId)
        surfaceTexture = st
        frameCallback?.onRendererTextureCreated(textureId)
        listener?.surfaceTexturePrepared(st)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        this.width = width
        this.height = height
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val st = surfaceTexture ?: return
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        st.updateTexImage()
        directVideo?.draw()
        captureCallback?.let { callback ->
            captureCallback = null
            CPXGLUtils.saveFrame(width, height)?.let(callback)
        }
        frameCallback?.onRendererFrame(st)
    }
}
