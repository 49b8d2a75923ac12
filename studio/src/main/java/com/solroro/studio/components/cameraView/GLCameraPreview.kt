/*
 * Hosts a GLSurfaceView driven by a GLRenderer and renders only on demand: once the renderer
 * reports its SurfaceTexture, each new frame on that texture requests one render. Code that needs
 * the texture, for example to feed a camera, registers a callback and is called as soon as the
 * texture exists, whether it registers before or after. Capture and per-frame callbacks pass
 * straight through to the renderer.
 */
package com.solroro.studio.components.cameraView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.widget.FrameLayout

class GLCameraPreview : FrameLayout, GLRendererListener {
    private var surfaceTexture: SurfaceTexture? = null
    private val glSurfaceView: CPXGLSurfaceView
    private val renderer: GLRenderer

    /**
     * Callbacks are kept for every texture announcement and are not removed after they fire.
     */
    private val surfaceTextureReadyListeners = mutableListOf<(SurfaceTexture) -> Unit>()

    constructor(context: Context) : super(context) {
        this.glSurfaceView = CPXGLSurfaceView(getContext())
        this.glSurfaceView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(this.glSurfaceView)

        this.renderer = GLRenderer()
        this.renderer.setListener(this)
        this.glSurfaceView.setRenderer(this.renderer)
        // renderMode is set after setRenderer because GLSurfaceView's render thread exists only
        // from that call on; WHEN_DIRTY draws only when requestRender is called.
        this.glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY

    }

    /**
     * Same setup as the one-argument constructor.
     */
    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        this.glSurfaceView = CPXGLSurfaceView(getContext())
        this.glSurfaceView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(this.glSurfaceView)

        this.renderer = GLRenderer()
        this.renderer.setListener(this)
        this.glSurfaceView.setRenderer(this.renderer)
        this.glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attr,
        defStyleAttr
    ) {
        this.glSurfaceView = CPXGLSurfaceView(getContext())
        this.glSurfaceView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(this.glSurfaceView)

        this.renderer = GLRenderer()
        this.renderer.setListener(this)
        this.glSurfaceView.setRenderer(this.renderer)
        this.glSurfaceView.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    override fun surfaceTexturePrepared(surfaceTexture: SurfaceTexture) {
        this.surfaceTexture = surfaceTexture
        // In WHEN_DIRTY mode, this listener is what makes each camera frame reach the screen.
        surfaceTexture.setOnFrameAvailableListener { this.glSurfaceView.requestRender() }
        this.surfaceTextureReadyListeners.forEach { it.invoke(surfaceTexture) }
    }

    /**
     * Registering after the texture exists also fires the callback at once; registering before it
     * exists waits for surfaceTexturePrepared.
     */
    fun onSurfaceTexturePrepared(cb: (SurfaceTexture) -> Unit) {
        this.surfaceTextureReadyListeners.add(cb)
        this.surfaceTexture?.let { cb(it) }
    }

    fun captureBitmap(callback : (Bitmap) -> Unit) {
        this.renderer.captureBitmap(callback)
    }

    fun setRendererFrameCallback(rendererFrameCallback: RendererFrameCallback) {
        renderer.setRendererFrameCallback(rendererFrameCallback)
    }
}
