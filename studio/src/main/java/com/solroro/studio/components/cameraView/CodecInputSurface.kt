/*
 * Wraps an encoder's input Surface in its own EGL display, ES3 context and window surface, so GL
 * frames can be drawn into it and submitted with timestamps. The constructor builds EGL, makes it
 * current on the calling thread and lets the TextureRender create its GL objects, so draw,
 * drawBitmap and swapBuffers belong on that thread. The context can share objects with another EGL
 * context, which lets draw sample a texture created there; updateContext rebuilds everything
 * around a new shared context but keeps the same Surface.
 */
package com.solroro.studio.components.cameraView

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.view.Surface
import com.solroro.studio.utils.videoUtils.FullScreenTextureRenderer
import com.solroro.studio.utils.videoUtils.TextureRender

@SuppressLint("Recycle")
class CodecInputSurface(
    surface: Surface,
    eglContext: EGLContext?,
    private val mWidth: Int,
    private val mHeight: Int
) {
    private var mSharedCtx: EGLContext? = eglContext
    private var mEGLDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var mEGLContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var mEGLSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    val mTextureRender: TextureRender = TextureRender()

    /**
     * Requests 8-bit RGBA, ES3 rendering and the recordable flag; the list must end with EGL_NONE.
     */
    private val attribList = intArrayOf(
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, 8,
        EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
        EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    )

    private var mEncoderSurface: Surface = surface

    init {
        eglSetup()
        makeCurrent()
        mTextureRender.surfaceCreated()
    }

    private fun eglSetup() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (mEGLDisplay === EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("unable to get EGL14 display")
        }
        val version = IntArray(2)
        // On success EGL writes the major version into version[0] and the minor version into
        // version[1].
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw RuntimeException("unable to initialize EGL14")
        }

        // EGL_RECORDABLE_ANDROID를 지정해서 Encoder 가능
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // Only the first matching config is kept, and it is used for both the context and the
        // surface.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.size, numConfigs, 0)) {
            throw RuntimeException("unable to find RGB888+recordable ES3 EGL config")
        }

        // context: EGL 객체가 그래픽 API Call을 수행할 때 필요한 상태와 리소스를 담고 있는 객체
        val ctxAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, // OpenGL es3 버전
            EGL14.EGL_NONE
        )
        // Sharing with mSharedCtx lets this context use textures owned by that context; with none,
        // the context stands alone.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], mSharedCtx ?: EGL14.EGL_NO_CONTEXT, ctxAttribs, 0)
        // Failures from here on are printed and then rethrown, so construction does not complete.
        try {
            checkEglError("eglCreateContext")

            // Create a window surface, and attach it to the Surface we received.
            val surfaceAttribs = intArrayOf(
                EGL14.EGL_NONE
            )
            mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mEncoderSurface, surfaceAttribs, 0)
            checkEglError("eglCreateWindowSurface")
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Teardown comes before eglSetup, which overwrites the handles. The renderer is reinitialised
     * because its GL objects belonged to the destroyed context, and release(false) keeps the
     * encoder Surface alive.
     */
    fun updateContext(eglContext: EGLContext?) {
        mSharedCtx = eglContext
        release(false)
        eglSetup()
        makeCurrent()
        mTextureRender.surfaceCreated()
    }

    fun draw(srcTex: Int, textureTransform: FloatArray) {
        mTextureRender.drawFrame(srcTex, textureTransform)
    }

    /**
     * Builds a new renderer on every call and sets the viewport to the full output size before
     * drawing.
     */
    fun drawBitmap(bitmap: Bitmap) {
        val bitmapRenderer = FullScreenTextureRenderer(bitmap)
        GLES20.glViewport(0, 0, mWidth, mHeight)
        bitmapRenderer.draw(mWidth, mHeight)
    }


    /**
     * Deletes the renderer's program first, which lives in the share group and would outlive this
     * context, then unbinds the context before destroying the surface and context, and terminates
     * the display.
     * Resetting the handles makes a repeated call skip the EGL block. Pass false to keep the
     * encoder Surface for reuse.
     */
    fun release(releaseEncoderSurface: Boolean = true) {
        if (mEGLDisplay !== EGL14.EGL_NO_DISPLAY) {
            if (EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) mTextureRender.release()
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface)
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(mEGLDisplay)
        }
        if (releaseEncoderSurface) {
            mEncoderSurface.release()
        }

        mEGLDisplay = EGL14.EGL_NO_DISPLAY
        mEGLContext = EGL14.EGL_NO_CONTEXT
        mEGLSurface = EGL14.EGL_NO_SURFACE
    }

    private fun makeCurrent() {
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)
        try {
            checkEglError("eglMakeCurrent")
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * A negative timestamp, such as the default -1, leaves the presentation time unset; otherwise
     * the frame is tagged with ptsNanoSec before it is queued. Returns eglSwapBuffers' result, and
     * any EGL error is only printed.
     */
    fun swapBuffers(ptsNanoSec: Long = -1): Boolean {
        if (ptsNanoSec >= 0)
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, ptsNanoSec)

        val result = EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface)
        try {
            checkEglError("eglSwapBuffers")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    companion object {
        const val EGL_RECORDABLE_ANDROID = 0x3142
    }

    /**
     * Throws with the EGL error code in hex; swapBuffers catches and prints it, the other callers print and rethrow it.
     */
    private fun checkEglError(msg: String) {
        val error = EGL14.eglGetError()
        if (error != EGL14.EGL_SUCCESS) {
            throw RuntimeException("$msg: EGL error: 0x${Integer.toHexString(error)}")
        }
    }

}
