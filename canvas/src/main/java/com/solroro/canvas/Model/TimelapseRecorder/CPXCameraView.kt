/*
 * Extends the camera view with a GL preview whose renderer frames feed a timelapse recorder. Once
 * the camera opens, the view registers itself for renderer frame callbacks. While recording, each
 * callback is throttled to recordingInterval and hands the current EGL context and texture
 * transform to a background HandlerThread. That thread creates the TimelapseRecorder on first use
 * and encodes the camera texture. takeVideo only succeeds after onRendererTextureCreated, and
 * stopRecording finalizes on the same thread, so finalizing runs after any queued encode.
 */
package com.solroro.canvas.Model.TimelapseRecorder

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.view.ViewGroup
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Preview
import com.otaliastudios.cameraview.filter.Filter
import com.otaliastudios.cameraview.preview.CameraPreview
import com.otaliastudios.cameraview.preview.GlCameraPreview
import com.otaliastudios.cameraview.preview.RendererFrameCallback
import java.io.File

class CPXCameraView: CameraView, RendererFrameCallback {

    companion object {
        const val TAG = "CPXCameraView"
    }

    var fps: Int = 30
    /**
     * Setting a rate also recomputes recordingInterval as 1000 / rate ms, truncated: 3 Hz gives
     * 333 ms, and rates above 1000 give 0, which means no throttling. Zero or negative values
     * throw before either field changes.
     */
    var videoCaptureRate: Int = 1 // in Hz
        @Throws(IllegalArgumentException::class)
        set(value) {
            if (value > 0) {
                field = value
            } else throw IllegalArgumentException("capture rate must be greater than zero")
            recordingInterval = (1.0 / value.toDouble() * 1000).toInt()
        }

    private lateinit var glPreview: GlCameraPreview

    /**
     * These values, like fps and the video size, are read only when the recorder is built on the
     * first encoded frame, so later changes don't reach it.
     */
    var lastFrameDuration: Double = 2.0
    var minRecordDuration: Int = 60
    var recording: Boolean = false  // whether preview frames are being captured
        private set
    var camTextureId: Int = 0 /* set by onRendererTextureCreated */

    /**
     * Encoding and finalizing run on this thread, so the renderer thread only captures state and
     * posts.
     */
    private val handlerThread: HandlerThread = HandlerThread("TimelapseRecorder")
    private var timelapseRecorder: TimelapseRecorder? = null
    /* video: input image width & height */
    private var videoWidth = 0
    private var videoHeight = 0

    private var recordingInterval = 1000   // time interval(ms) between frames
    private val mSTMatrix = FloatArray(16)
    private var lastFrameTime: Long = 0
    private val bgFrameHandler: Handler
    /**
     * Set from the moment a frame is queued until its background job ends. While it is set,
     * renderer frames are dropped, so at most one encode is pending and mSTMatrix is not
     * overwritten while that job reads it.
     */
    private var flushing = false

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        handlerThread.start()
        bgFrameHandler = Handler(handlerThread.looper)

        // Registers this view for renderer frames each time the camera opens; glPreview is
        // assigned in instantiatePreview.
        addCameraListener(object: CameraListener() {
            override fun onCameraOpened(options: CameraOptions) {
                glPreview.addRendererFrameCallback(this@CPXCameraView)
            }
        })
    }

    /**
     * Returns false and changes nothing until the renderer has reported its camera texture. The
     * size is used only if the recorder has not been created yet.
     */
    fun takeVideo(width: Int, height: Int): Boolean {
        if (camTextureId == 0) {
            return false
        }
        videoWidth = width
        videoHeight = height

        recording = true

        return true
    }
    /**
     * The recorder is kept while paused, so resuming continues the same video.
     */
    fun pauseRecording() { recording = false }
    fun resumeRecording() { recording = true }
    /**
     * Finalize is posted behind any queued encode. If not recording, including while paused, the
     * callback gets (false, null, 0) at once and nothing is finalized.
     */
    fun stopRecording(callback: ((Boolean, File?, Long) -> Unit)?) {
        if (recording) {
            recording = false
            bgFrameHandler.post {
                timelapseRecorder?.finalize(callback)
                timelapseRecorder = null
            }
        } else callback?.invoke(false, null, 0L)
    }

    override fun instantiatePreview(
        preview: Preview,
        context: Context,
        container: ViewGroup
    ): CameraPreview<GLSurfaceView, SurfaceTexture> {
        glPreview = GlCameraPreview(context, container)
        return glPreview
    }


    // to fetch camera preview stream
    override fun onRendererFrame(
        surfaceTexture: SurfaceTexture,
        rotation: Int,
        scaleX: Float,
        scaleY: Float
    ) {
        if (!recording || flushing || camTextureId == 0) return

        // throttle recording fps
        if (System.currentTimeMillis() - lastFrameTime < recordingInterval) return
        // With a 500 ms interval, a frame 200 ms after the last taken one is skipped, and the
        // first frame at or after 500 ms is taken.
        lastFrameTime = System.currentTimeMillis()

        flushing = true
        // fetch current EGL context
        val ctx = EGL14.eglGetCurrentContext()
        // The context current on the renderer thread is captured here for the recorder to share,
        // so it can read camTextureId. The transform is copied now because it belongs to the frame
        // just latched.
        surfaceTexture.getTransformMatrix(mSTMatrix)
        bgFrameHandler.post {
            // Recording may have stopped between posting and running, so flushing must be cleared
            // here, or every later frame would be dropped.
            if (!recording) {
                flushing = false
                return@post
            }
            /* create the recorder on the first recorded frame */
            if (timelapseRecorder == null) {
                timelapseRecorder = TimelapseRecorder(
                    ctx, context!!, fps, videoWidth, videoHeight,
                    lastFrameDuration, minRecordDuration
                )
                // If the recorder fails to initialize, recording turns off and this frame is not
                // encoded.
                recording = timelapseRecorder!!.isInitializedSuccessful
                if (!recording) {
                    flushing = false
                    return@post
                }
            }

            // Each frame, the recorder receives the context captured on the renderer thread for
            // that frame.
            timelapseRecorder?.updateCameraContext(ctx)
            timelapseRecorder!!.encode(camTextureId, mSTMatrix)
            flushing = false
        }
    }

    override fun onRendererTextureCreated(textureId: Int) {
        camTextureId = textureId
    }

    override fun destroy() {
        super.destroy()
        handlerThread.quitSafely()
    }

    override fun onRendererFilterChanged(filter: Filter) {}

}
