/*
 * Lets a consumer thread take frames written into a Surface one at a time and draw them. setup
 * creates a TextureRender texture, wraps it in a SurfaceTexture that reports new frames back to
 * this object, and exposes a Surface for the producer. awaitNewImage blocks until onFrameAvailable
 * signals a frame, then latches it, and drawImage renders it.
 */
package com.solroro.studio.utils.videoUtils

import android.graphics.SurfaceTexture
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Log
import android.view.Surface

class OutputSurface : SurfaceTexture.OnFrameAvailableListener {

    private val mFrameSyncObject = Object()

    private var mEGLDisplay: EGLDisplay? = null
    private var mEGLContext: EGLContext? = null
    private var mEGLSurface: EGLSurface? = null

    private var mTextureRender: TextureRender? = null
    private var mSurfaceTexture: SurfaceTexture? = null
    var surface: Surface? = null
        private set

    /**
     * Set by onFrameAvailable and cleared by awaitNewImage, always while holding mFrameSyncObject.
     */
    private var mFrameAvailable = false

    init {
        setup()
    }

    private fun setup() {
        mTextureRender = TextureRender().apply {
            surfaceCreated()
            generateTexture()
            val textureId = getTextureId()
            mSurfaceTexture = SurfaceTexture(textureId).apply {
                setOnFrameAvailableListener(this@OutputSurface)
            }
            surface = Surface(mSurfaceTexture)
        }
    }

    fun release() {
        // Only the Surface is released; the other fields are just cleared, so awaitNewImage and
        // drawImage must not be called afterwards.
        surface?.release()
        mEGLDisplay = null
        mEGLContext = null
        mEGLSurface = null
        mTextureRender = null
        surface = null
        mSurfaceTexture = null
    }

    fun awaitNewImage(): Boolean {
        synchronized(mFrameSyncObject) {
            while (!mFrameAvailable) {
                try {
                    // A single wait of up to 500 ms. If no frame has arrived by then, the method
                    // returns false instead of waiting again.
                    mFrameSyncObject.wait(500)
                    if (!mFrameAvailable) {
                        Log.w(TAG, "Surface frame wait timed out")
                        return false
                    }
                } catch (e: InterruptedException) {
                    // Restore the interrupt status for the caller.
                    Thread.currentThread().interrupt()
                    Log.w(TAG, "Interrupted while waiting for a surface frame", e)
                    return false
                }
            }
            // Clearing the flag while still holding the lock lets the next onFrameAvailable mark a
            // fresh frame.
            mFrameAvailable = false
        }
        mTextureRender!!.checkGlError("before updateTexImage")
        // Latches the newest frame into the texture so that drawImage renders it.
        mSurfaceTexture!!.updateTexImage()
        return true
    }

    fun drawImage() {
        mTextureRender!!.drawFrame(mSurfaceTexture!!)
    }

    override fun onFrameAvailable(st: SurfaceTexture) {
        synchronized(mFrameSyncObject) {
            // Only one pending frame is tracked, so a frame arriving before the consumer takes the
            // previous one is logged rather than queued.
            if (mFrameAvailable) {
                Log.w(TAG, "Dropping frame because a previous frame is still pending")
            } else {
                mFrameAvailable = true
                mFrameSyncObject.notifyAll()
            }
        }
    }

    companion object {
        private const val TAG = "OutputSurface"
        private const val VERBOSE = false
    }
}
