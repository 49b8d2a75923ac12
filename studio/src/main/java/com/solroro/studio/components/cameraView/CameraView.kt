/*
 * Shows a live back-camera preview through a GL view, binds CameraX preview and optional
 * image-analysis use cases to a lifecycle, and records timelapse video from rendered frames.
 * startCamera stores the lifecycle owner and analyzer, then initCamera asynchronously gets the
 * camera provider, binds the default back lens and checks whether a wider lens is reachable by
 * zoom or by a separate camera id. While recording, onRendererFrame passes at most one frame per
 * interval to a background HandlerThread, which lazily creates the VideoEncoder and encodes the
 * camera texture. stopRecording finalizes the encoder on that same thread, so it runs after any
 * frame task already queued there.
 */
package com.solroro.studio.components.cameraView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.opengl.EGL14
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.Log
import android.util.Size
import android.widget.FrameLayout

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.solroro.studio.components.arCameraView.VideoEncoder
import com.solroro.studio.components.arCameraView.models.TimelapseParams
import com.solroro.studio.services.LogReportSvc
import com.solroro.studio.utils.Globals
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.util.concurrent.Executors

import androidx.concurrent.futures.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), RendererFrameCallback, KoinComponent {

    private var cameraPreview: GLCameraPreview
    private var mLifecycleOwner: LifecycleOwner? = null
    private var mImageAnalyzer: ImageAnalysis.Analyzer? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var wideAngleCameraId = ""
    /**
     * Cached result of getCameraFocalLengthInPixels; zero means not yet computed, and the
     * lens-switch methods reset it to zero.
     */
    private var cameraFocalLength = 0f

    private val logReportSvc : LogReportSvc by inject()

    var isWideLens: Boolean = false

    /**
     * True if either route to a wider view was found by initCamera; the enable methods try the
     * zoom route before the separate-camera route.
     */
    val wideLensSupported get() = wideLensCameraSupported || wideLensZoomSupported

    private var wideLensCameraSupported = false
    private var wideLensZoomSupported = false

    private var camera: Camera? = null

    /**
     * Texture transform of the latest recorded frame, filled on the frame-delivering thread and
     * read by the background encode task.
     */
    private val mSTMatrix = FloatArray(16)

    /**
     * Single thread that runs the image analyzer and is handed to the preview surface provider.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()

    private val handlerThread = HandlerThread("TimelapseRecorder")

    /**
     * Milliseconds between recorded frames; startRecording recomputes it from the timelapse
     * frequency.
     */
    private var recordingInterval = 500
    private var bitrate: Int = 5_000_000
    private var fps: Int = 30
    private var videoWidth = 0
    private var videoHeight = 0

    // Null until doFocus has applied a mode, so its first call of either mode is not skipped.
    private var autoFocusEnabled: Boolean? = null
    /**
     * Serializes doFocus so two calls cannot interleave their capture-option and metering
     * requests.
     */
    private val mutex = Mutex()

    private var previewSize: Size = Globals.cameraPreviewResolution

    /**
     * Runs after handlerThread is created but before bgFrameHandler is initialized further down,
     * so the thread is already started when its looper is taken.
     */
    init {
        handlerThread.start()
        cameraPreview = GLCameraPreview(getContext())
        cameraPreview.setRendererFrameCallback(this)
        cameraPreview.layoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(cameraPreview)
    }

    fun startCamera(
        lifecycleOwner: LifecycleOwner,
        imageAnalyzer: ImageAnalysis.Analyzer? = null,
        onInitialize: (() -> Unit)? = null
    ) {
        mLifecycleOwner = lifecycleOwner
        mImageAnalyzer = imageAnalyzer
        initCamera(onInitialize)
    }

    /**
     * Returns the cached value if present; otherwise reads the lens's first listed focal length
     * and the sensor's physical width and scales by previewWidth. A result of zero is never
     * treated as cached, so calls made before previewWidth is set compute again later.
     */
    fun getCameraFocalLengthInPixels(): Float {
        if (cameraFocalLength == 0f) {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraId = if (isWideLens) wideAngleCameraId else cameraManager.cameraIdList[0]
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)

            val focalLengthMM =
                cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    ?.get(0) ?: 0f

            val sensorWidthMM =
                cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)?.width
                    ?: 0f

            // A missing sensor size returns zero without caching; a missing focal length also
            // yields zero.
            if (sensorWidthMM == 0f) return 0f
            // Focal length in pixels = preview width in pixels * focal length in mm / sensor width
            // in mm; for example 4000 * 4.0 / 6.4 = 2500. The result is cached until the next lens
            // switch.
            cameraFocalLength = (previewWidth * focalLengthMM) / sensorWidthMM
            return cameraFocalLength
        } else {
            return cameraFocalLength
        }
    }

    /**
     * Unbinds all CameraX use cases so the camera is released when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        destroy()
        super.onDetachedFromWindow()
    }

    fun takePreviewSnapshot(callback: (Bitmap) -> Unit) {
        cameraPreview.captureBitmap(callback)
    }

    /**
     * Drops to the lowest zoom ratio the bound camera allows (for example 0.5) when zoom below 1
     * is possible, and otherwise rebinds to the separate wide camera found by initCamera.
     */
    fun enableWideLensCamera() {
        isWideLens = true
        cameraFocalLength = 0f
        if (wideLensZoomSupported) {
            camera?.let {
                val controlFuture = it.cameraControl
                controlFuture.setZoomRatio(it.cameraInfo.zoomState.value?.minZoomRatio ?: 1f)
            }
        } else if (wideLensCameraSupported) {
            cameraProvider?.let {
                setCameraUseCases(it, wideAngleCameraId)
            }
        }
    }

    /**
     * Mirrors enableWideLensCamera: zoom goes back to 1, or the use cases are rebound with an
     * empty id, which setCameraUseCases treats as any back-facing lens.
     */
    fun enableDefaultCamera() {
        isWideLens = false
        cameraFocalLength = 0f
        if (wideLensZoomSupported) {
            camera?.cameraControl?.let {
                it.setZoomRatio(1f)
            }
        } else if (wideLensCameraSupported) {
            cameraProvider?.let {
                setCameraUseCases(it, "")
            }
        }
    }

    /**
     * Width of the attached preview resolution, set once the surface texture is ready; zero until
     * then.
     */
    private var previewWidth = 0f

    /**
     * Continuous mode unlocks auto exposure, uses continuous-picture autofocus and cancels any
     * pending focus trigger; otherwise exposure is locked and autofocus is set to auto. Both then
     * meter on the centre of a 1x1 surface.
     */
    suspend fun doFocus(continuous: Boolean = true) {
        mutex.withLock {
            val newValue = continuous
            // Skips a call that asks for the mode already applied.
            if (autoFocusEnabled == newValue) return

            Log.v("focus_tag", "focus called, continuous: $continuous")

            // Returning here leaves autoFocusEnabled unchanged, so a later call retries.
            val camera = camera ?: return
            val cameraControl = camera.cameraControl ?: return
            val camera2Control = Camera2CameraControl.from(cameraControl)

            val builder =
                CaptureRequestOptions.Builder().setCaptureRequestOption(
                    CaptureRequest.CONTROL_AE_LOCK,
                    !continuous // Auto Exposure
                ).apply {
                    if (continuous) {
                        setCaptureRequestOption(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                        )
                        setCaptureRequestOption(
                            CaptureRequest.CONTROL_AF_TRIGGER,
                            CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
                        )
                    } else {
                        setCaptureRequestOption(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_AUTO
                        )
                    }
                }

            kotlin.runCatching {
                camera2Control.setCaptureRequestOptions(builder.build()).await()
                // Stored only after the options were applied, so a failed attempt is not
                // remembered and the same mode can be requested again.
                autoFocusEnabled = newValue
                Log.v("focus_tag", "setCaptureRequestOptions pass")
            }.onFailure {
                FirebaseCrashlytics.getInstance().recordException(it)
                Log.v("focus_tag", "setCaptureRequestOptions error")
                it.printStackTrace()
            }

            val factory = SurfaceOrientedMeteringPointFactory(1f, 1f)
            val point = factory.createPoint(0.5f, 0.5f)

            val afautoBuilder = FocusMeteringAction.Builder(
                point
            ).apply {
                // Continuous mode keeps the metering region until replaced; single mode keeps the
                // library's default auto-cancel.
                if (continuous) {
                    disableAutoCancel()
                }
            }
            kotlin.runCatching {
                cameraControl.startFocusAndMetering(afautoBuilder.build()).await()
                Log.v("focus_tag", "startFocusAndMetering pass")
            }.onFailure {
                FirebaseCrashlytics.getInstance().recordException(it)
                Log.v("focus_tag", "startFocusAndMetering error")
                it.printStackTrace()
            }
        }
    }

    fun destroy() {
        cameraProvider?.unbindAll()
    }


    /**
     * Only stores the recording parameters and sets the flag; the encoder itself is created on the
     * first frame that passes the interval check. Returns false before the camera texture exists
     * or while already recording.
     */
    fun startRecording(recordingSize: Size, timelapseParams: TimelapseParams): Boolean {
        if (camTextureId == 0) return false
        if (recording) return false

        Log.v("Timelapse_tag", "START RECORDING")
        Log.v("MainRecordingEventsTag", "CameraView.startRecording called")
        logReportSvc.addLogLine("MainRecordingEventsTag", "CameraView.startRecording called")

        // Interval = 1000 / frequency ms; for example a frequency of 2 gives 500 ms, and a
        // frequency of zero or below is treated as 1, giving 1000 ms.
        recordingInterval =
            (1.0 / (if (timelapseParams.timelapseFrequency > 0) timelapseParams.timelapseFrequency else 1) * 1000).toInt()

        bitrate = timelapseParams.bitrate
        fps = timelapseParams.timelapseFps

        videoWidth = recordingSize.width
        videoHeight = recordingSize.height

        recording = true
        return true
    }

    private var onTimelapseRecorderInitialized: ((VideoEncoder) -> Unit)? = null

    fun stopRecording(callback: ((success: Boolean, videoFile: File?, videoDuration: Long) -> Unit)?) {
        // Also covers a recording that was started but had no frame encoded yet, since the encoder
        // does not exist then; the callback gets false, no file and zero duration.
        if (!recording || videoEncoder == null) {
            logReportSvc.addLogLine("CameraView", "stopRecording called. Recording wasn't started!!!")
            recording = false
            callback?.invoke(false, null, 0)
        } else {
            Log.v("MainRecordingEventsTag", "CameraView.stopRecording called")
            logReportSvc.addLogLine("MainRecordingEventsTag", "CameraView.stopRecording called")
            Log.v("Timelapse_tag", "STOP RECORDING")
            // Cleared before posting so frame tasks still queued ahead of finalize return early
            // instead of encoding.
            recording = false
            bgFrameHandler.post {
                videoEncoder?.finalize { success, file, videoDuration ->
                    Log.v("Timelapse_TAG", "finish, success: $success")
                    // The encoder is dropped only once finalize reports back, so a new recording
                    // creates a fresh one.
                    videoEncoder = null
                    callback?.invoke(success, file, videoDuration)
                }
            }
        }
    }

    private var lastFrameTime = 0L
    /**
     * Set while a frame task is pending on the background thread; new frames are dropped until it
     * clears, so at most one frame is queued at a time.
     */
    private var flushing = false

    /**
     * Zero until onRendererTextureCreated supplies the camera texture; recording and frame
     * handling refuse to start before that.
     */
    private var camTextureId = 0
    private val bgFrameHandler = Handler(handlerThread.looper)

    private var videoEncoder: VideoEncoder? = null

    var recording = false
        private set

    override fun onRendererFrame(surfaceTexture: SurfaceTexture) {
        if (!recording) return
        if (flushing) return
        if (camTextureId == 0) return

        val currentTimestamp = System.currentTimeMillis()

        // Throttles to the recording interval; with 500 ms and the last frame at 1000, a frame at
        // 1400 is skipped and one at 1500 is taken.
        if (currentTimestamp - lastFrameTime < recordingInterval) return

        lastFrameTime = System.currentTimeMillis()

        flushing = true
        // The EGL context current on the delivering thread is captured so the background encoder
        // can be given the context that owns camTextureId.
        val cameraContext = EGL14.eglGetCurrentContext()
        // Read before posting; because flushing blocks the next frame, the matrix is not
        // overwritten until this task has encoded it.
        surfaceTexture.getTransformMatrix(mSTMatrix)
        bgFrameHandler.post {
            if (!recording) {
                flushing = false
                return@post
            }

            // First frame of a recording creates the encoder with the size, fps and bitrate stored
            // by startRecording.
            if (videoEncoder == null) {
                Log.v("TEST_TAG", "creating timelapse recorder!!!")
                videoEncoder = VideoEncoder(
                    cameraContext, context, fps, videoWidth, videoHeight, bitrate
                )
                onTimelapseRecorderInitialized?.invoke(videoEncoder!!)
                // If the encoder fails to initialize, recording is switched off and this frame is
                // abandoned.
                recording = videoEncoder?.isInitializedSuccessful ?: false
                if (!recording) {
                    flushing = false
                    return@post
                }
            }
            videoEncoder?.updateCameraContext(cameraContext)
            videoEncoder!!.encode(camTextureId, mSTMatrix)
            flushing = false
        }
    }

    /**
     * Stores the id of the texture the camera renders into.
     */
    override fun onRendererTextureCreated(textureId: Int) {
        Log.v("TEST_TAG", "onRendererTextureCreated, textureId:$textureId")
        camTextureId = textureId
    }

    /**
     * The listener runs on the main executor once the provider is ready; it binds the default back
     * lens first, then scans back-facing cameras for the one with the shortest focal length.
     */
    private fun initCamera(onInitialize: (() -> Unit)?) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()

            setCameraUseCases(cameraProvider!!, "")

            var minAvailableFocalLength = Float.MAX_VALUE
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            var cameraCount = 0
            for (id in manager.cameraIdList) {
                if (id == null) continue
                val characteristics = manager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    val focal =
                        manager.getCameraCharacteristics(id)
                            .get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    // Sorting ascending makes index 0 the shortest focal length this camera
                    // offers; for example ids with [4.3] and [2.2] choose the second as
                    // wideAngleCameraId.
                    focal?.sort()
                    focal?.getOrNull(0)?.let { availableFocal ->
                        if (availableFocal < minAvailableFocalLength) {
                            minAvailableFocalLength = availableFocal
                            wideAngleCameraId = id
                        }
                    }


                    cameraCount++
                }
            }
            // A separate wide camera counts only when more than one back camera exists and the
            // chosen id is neither empty nor "0".
            if (cameraCount > 1 && wideAngleCameraId != "" && wideAngleCameraId != "0") {
                wideLensCameraSupported = true
            }
            // A minimum zoom below 1 on the bound camera means the wider view is reachable by zoom
            // alone.
            camera?.let {
                val zoomState = it.cameraInfo.zoomState
                if ((zoomState.value?.minZoomRatio ?: 1f) < 1f) {
                    wideLensZoomSupported = true
                }
            }

            onInitialize?.invoke()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * An empty id selects any back-facing lens; any other id selects exactly that camera. The
     * analysis use case is added only when startCamera was given an analyzer.
     */
    private fun setCameraUseCases(cameraProvider: ProcessCameraProvider, cameraId: String) {
        val rearCameraSelector = if (cameraId == "") {
            CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
        } else {
            getCameraSelectorBuilder(cameraId).build()
        }
        val executor = cameraExecutor
        var analysisCase: ImageAnalysis? = null
        mImageAnalyzer?.let { analyzer ->
            analysisCase = ImageAnalysis.Builder()
                .setTargetResolution(previewSize)
                .build().apply {
                    setAnalyzer(executor, analyzer)
                }
        }

        val previewBuilder = Preview.Builder()
        Camera2Interop.Extender(previewBuilder).setCaptureRequestOption(
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF
        )

        val previewCase = previewBuilder
            .setTargetAspectRatio(AspectRatio.RATIO_4_3)
            .build()

        try {
            // Existing use cases are unbound first so switching lenses replaces the previous
            // binding.
            cameraProvider.unbindAll()

            val builder = UseCaseGroup.Builder().addUseCase(previewCase)
            analysisCase?.let {
                builder.addUseCase(it)
            }

            // Requires startCamera to have set the lifecycle owner; an exception here is caught
            // below and logged.
            camera = cameraProvider.bindToLifecycle(
                mLifecycleOwner!!, rearCameraSelector, builder.build()
            )

            // The surface provider is attached only once the GL view's surface texture exists;
            // without an attached resolution it falls back to previewSize with width and height
            // swapped.
            cameraPreview.onSurfaceTexturePrepared {
                val surfaceTexture = it
                previewCase.setSurfaceProvider(
                    PreviewSurfaceProvider(
                        surfaceTexture,
                        previewCase.attachedSurfaceResolution ?: Size(
                            previewSize.height, previewSize.width
                        ),
                        executor
                    )
                )
                // Uses the same fallback as the surface size, so for a 1440x1080 attached
                // resolution previewWidth is 1440.
                previewWidth = (previewCase.attachedSurfaceResolution?.width ?: previewSize.height).toFloat()
            }
        } catch (exc: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exc)
            Log.e("AR_CAMERA_VIEW", "Use case binding failed", exc)
        }
    }

    /**
     * Keeps only the camera whose Camera2 id equals cameraId, so binding fails if that id is not
     * available.
     */
    private fun getCameraSelectorBuilder(cameraId: String) =
        CameraSelector.Builder().addCameraFilter { cameras ->
            return@addCameraFilter cameras.filter {
                cameraId == Camera2CameraInfo.from(it).cameraId
            }
        }
}
