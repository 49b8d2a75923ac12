/*
 * Shows a live camera preview, runs throttled camera frames through a detector held as
 * detectorAddr and obtained from main(), and when the detector reports a target's four corners it
 * maps them to screen space, draws the outline overlay, zooms the container onto it and may start
 * a timelapse recording. init must run first: it inflates the layout, reads timelapse settings,
 * picks the preview size and attaches frameProcessor, which creates the detector on its first
 * frame. processFrame posts all view work through runOnUiThread, while flags such as
 * isFirstDetect, isProcessing and lastResCode are read and written by both frame and UI code.
 * reset, recalibrate and pause detach or reattach the processor, and destroy waits on
 * frameProcessorLatch before closing the camera.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner

import com.solroro.canvas.R
import com.solroro.canvas.Model.TimelapseRecorder.CPXCameraView
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.getCorrectLocationInWindow
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.ImageUtils
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.CommonView.ZoomFrameLayout
import com.solroro.canvas.View.Fragment.DialogBoxFragment
import com.otaliastudios.cameraview.frame.Frame
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.otaliastudios.cameraview.size.AspectRatio
import com.otaliastudios.cameraview.size.Size
import com.otaliastudios.cameraview.size.SizeSelectors

import java.io.File
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

class ARCameraViewPortrait : BaseViewMain {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var activity: AppCompatActivity? = null

    /**
     * Minimum gap in milliseconds between two detections; with 250 the processor calls detect at
     * most about four times per second and drops the frames in between.
     */
    val DETECT_INTERVAL = 250
    val TAG = "AR_CAMERA_VIEW"

    /**
     * Receives the milliseconds from startTime to the first recognition, as computed in
     * processFrame.
     */
    var recognizedCallback: ((Long)->Unit)? = null
    var notRecognizedCallback: (()->Unit)? = null
    var zoomedInAfterRecognizeCallback: (()->Unit)? = null
    var cameraLtClickCallback: (()->Unit)? = null

    /**
     * Preview size recorded in init on API levels below 24, one second after setup;
     * scaleCameraPreview multiplies these values, and both stay 0 until that delayed step runs.
     */
    var initialCameraWidth: Int = 0
    var initialCameraHeight: Int = 0

    var isCanvasRemovalEnabled = false

    lateinit var cameraContainer: ZoomFrameLayout
    lateinit var cameraLt: RelativeLayout
    lateinit var camera: CPXCameraView
    lateinit var arOutlineLayer: AROutlineLayer
    var showTroubleshootingMessage = true
    var isFirstDetect = true

    var currentOpacity = 0.6f

    var isContRecognitionEnabled = true
    /**
     * Result code of the previous detect call; processFrame compares against it so that code 1
     * calls mcRemoved only on the transition into 1, not on every repeated frame.
     */
    var lastResCode = -1
    /**
     * Maps frame pixel coordinates to camera view coordinates; built once in initDetector and
     * reused for every recognized frame.
     */
    var frameToScreenTransform: Matrix? = null
    private var mLifecycleOwner : LifecycleOwner? = null
    /**
     * Volatile because destroy sets it from the view side while the frame processor reads it on
     * each frame.
     */
    @Volatile var destroying = false
    /**
     * Replaced with a fresh latch at the start of every frame and counted down on every exit path,
     * even when detection throws, so destroy can wait for the frame in flight. Volatile because
     * destroy reads it from the view side while the frame processor sets it.
     */
    @Volatile var frameProcessorLatch : CountDownLatch? = null

    var isTroubleshootingVisible = false
    var wasTroubleShootingShowed = false

    var currentTroubleShootingDialog: DialogBoxFragment? = null

    var detectorAddr : Long = 0
    var isProcessing = false
    var isImageVisible = false
    var lastDetect = 0.toLong()
    /**
     * Start of the current recognition attempt; the 10 second troubleshooting check and the
     * elapsed time passed to recognizedCallback are both measured from it.
     */
    var startTime : Long = 0

    /**
     * Set by the preview size selector in init and read by takeVideo, so recording depends on the
     * camera having already chosen a preview size.
     */
    private lateinit var previewSize : Size

    /**
     * Image drawn in the overlay on each recognition; the UI block in processFrame dereferences
     * it, and any exception raised there is caught and printed.
     */
    var outlineBitmap: Bitmap? = null

    var isTimelapseRecordStarted = false

    var isTimelapseEnabled : Boolean = true
    var timelapseFps  = 30
    var timelapseFrequency = 2
    var lastFrameDuration = 2.0
    var minRecordDuration = 60

    /**
     * The checks run in this order: the destroy flag first, then detector creation on the first
     * frame (which skips detection for that frame), then throttling, then the single-shot gate
     * when continuous recognition is off.
     */
    var frameProcessor: FrameProcessor? = FrameProcessor { frame ->
        frameProcessorLatch = CountDownLatch(1)
        if (destroying) {
            frameProcessorLatch?.countDown()
            return@FrameProcessor
        }

        if (detectorAddr == 0.toLong()) {
            initDetector(frame)
            frameProcessorLatch?.countDown()
            return@FrameProcessor
        }

        // lastDetect is updated before the recognition gate below, so even frames rejected by that
        // gate restart the 250 ms interval.
        if (System.currentTimeMillis() - lastDetect < DETECT_INTERVAL || isProcessing) {
            frameProcessorLatch?.countDown()
            return@FrameProcessor
        } else {
            lastDetect = System.currentTimeMillis()
        }

        // With continuous recognition off, detection runs only until the first successful
        // recognition clears isFirstDetect.
        if (!isContRecognitionEnabled && !isFirstDetect) {
            frameProcessorLatch?.countDown()
            return@FrameProcessor
        }

        // isProcessing brackets the synchronous detect call, so a frame that arrives meanwhile is
        // dropped by the check above. It is cleared, and the latch counted down, even if detection
        // throws.
        isProcessing = true
        try {
            processFrame(
                frame.getData<ByteArray>(),
                frame.size.width,
                frame.size.height,
                frame.rotationToView
            )
        } finally {
            isProcessing = false
            frameProcessorLatch?.countDown()
        }
    }

    /**
     * Creates the detector and, only once, a matrix from the upright frame size to the camera view
     * size, then turns off wrong-orientation errors and removal reports on the detector.
     */
    fun initDetector(frame: Frame) {
        detectorAddr = main()?.initMCDetectorWithAppConfig() ?: 0

        if (frameToScreenTransform == null) {
            // For a frame rotated 90 or 270 degrees the sides are swapped, so a 1920x1080 frame
            // becomes a 1080x1920 input before being mapped onto the camera view.
            var inWidth = if (frame.rotationToUser == 0 || frame.rotationToUser == 180) frame.size.width else frame.size.height
            var inHeight = if (frame.rotationToUser == 0 || frame.rotationToUser == 180) frame.size.height else frame.size.width
            frameToScreenTransform = ImageUtils.getTransformationMatrix(inWidth, inHeight, camera.width, camera.height, 0, false)
        }
        main()!!.setErrorOnWrongOrientation(detectorAddr, false)
        main()!!.setReportRemoval(detectorAddr, false)
    }

    fun init(lifecycleOwner: LifecycleOwner) {
        mLifecycleOwner = lifecycleOwner
        inflate(context, R.layout.view_ar_camera, this)

        arOutlineLayer = findViewById(R.id.ar_outline_layer)
        cameraContainer = findViewById(R.id.camera_container)
        camera = findViewById(R.id.camera)
        cameraLt = findViewById(R.id.camera_lt)

        // Each setting falls back to its default when missing; a value that fails to parse throws,
        // which leaves that setting and every later one at its field value.
        try {
            isTimelapseEnabled = (AppConfig.getStringByPath("ar/timelapse/enabled") ?: "true").toBoolean()
            timelapseFps = (AppConfig.getStringByPath("ar/timelapse/fps") ?: "30").toInt()
            timelapseFrequency = (AppConfig.getStringByPath("ar/timelapse/freq") ?: "1").toInt()
            lastFrameDuration = AppConfig.getStringByPath("ar/lastFrame")?.toDouble() ?: lastFrameDuration
            minRecordDuration = (AppConfig.getStringByPath("ar/minDuration") ?: "60").toInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Below API 24 the preview surface is resized to follow the container zoom, using
        // scaleCameraPreview.
        cameraContainer.layoutMovedOrZoomed = {
            if (android.os.Build.VERSION.SDK_INT < 24) scaleCameraPreview(cameraContainer.currentScale)
        }

        if (android.os.Build.VERSION.SDK_INT < 24) cameraContainer.scaleAnimationUpdate = {
            scaleCameraPreview(it)
            Log.v("scale_sdfldjs", "$it")
        }

        camera.setAutoFocusEnabled(true)
        camera.setPlaySounds(false)
        // Takes the aspect ratio of the largest supported picture size (or of the smallest preview
        // size when picture sizes are unknown), then the smallest preview size of exactly that
        // ratio with a side of at least 1000. Example: pictures up to 4032x3024 and previews
        // 1920x1080, 1440x1080, 1280x960 give 1280x960. If none qualify, the full list is returned
        // and its first entry becomes previewSize.
        camera.setPreviewStreamSize {
            val i = camera.getCameraOptions()?.supportedPictureSizes
            val biggest : Size
            if (i != null) {
                biggest = SizeSelectors.biggest().select(ArrayList(i))[0]
            } else {
                biggest = SizeSelectors.smallest().select(it)[0]
            }

            var result = it
            val filter = SizeSelectors.and(
                SizeSelectors.aspectRatio(AspectRatio.of(biggest), 0f),
                SizeSelectors.smallest(),
                SizeSelectors.or(SizeSelectors.minHeight(1000), SizeSelectors.minWidth(1000))
            )
            val filtered = filter.select(result)
            if (filtered.isEmpty()) {
                Log.e(TAG, "No preview sizes were found !!!")
            } else {
                result = filtered
            }

            previewSize = Size(result[0].width, result[0].height)

            return@setPreviewStreamSize result
        }

        val arOpacity = AppConfig.lastArOpacity
        if (arOpacity != -1f) {
            currentOpacity = arOpacity
        }

        // Tap coordinates arrive in window space; subtracting the camera's window position and
        // dividing by the zoom scale gives camera-local focus coordinates, e.g. a tap at x 500
        // with the camera at 100 and scale 2 focuses at 200.
        cameraContainer.clickListener = { x, y ->
            val loc = intArrayOf(0,0)
            camera.getCorrectLocationInWindow(loc)
            val k = 1f / cameraContainer.getCurScale()
            try {
                camera.startAutoFocus(k*(x-loc[0]), k*(y-loc[1]))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            cameraLtClickCallback?.invoke()
        }

        cameraLt.layoutParams = FrameLayout.LayoutParams(Utils.windowWidth, Utils.windowHeight)

        arOutlineLayer.setOutlineAlpha(currentOpacity)

        // The processor is attached only after the lifecycle owner is set; its first frame creates
        // the detector.
        camera.setLifecycleOwner(mLifecycleOwner!!)
        camera.addFrameProcessor(frameProcessor)

        // The one second delay runs after the camera has been laid out, so its measured size is
        // recorded and the surface is fixed to it.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            camera.postDelayed({
                (camera.getCameraPreview()?.view as? SurfaceView)?.holder?.setFixedSize(camera.width, camera.height)
                initialCameraWidth = camera.width
                initialCameraHeight = camera.height
            }, 1000)
        }

        startTime = System.currentTimeMillis()
    }

    /**
     * PRE API 24 METHOD: changes size of camera preview (without zooming when full screen ) (camera.width, camera.height)
     * @param scale is a scaling factor relative to the camera's original size when it was added.
     */
    fun scaleCameraPreview(scale: Float) {
        camera.getCameraPreview()?.view?.run {
            this.layoutParams.let {
                it.width = (initialCameraWidth * scale).roundToInt()
                it.height = (initialCameraHeight * scale).roundToInt()
                this.layoutParams = it
            }
        }
    }

    /**
     * Applies the configured timelapse settings before starting; a frequency of 0 or less falls
     * back to a capture rate of 1. The video is recorded at previewSize.
     */
    fun takeVideo() {
        isTimelapseRecordStarted = true
        camera.minRecordDuration = (minRecordDuration)

        camera.lastFrameDuration = (lastFrameDuration)

        if (timelapseFrequency > 0) camera.videoCaptureRate = (timelapseFrequency)
        else camera.videoCaptureRate = (1)

        camera.fps = (timelapseFps)
        camera.takeVideo(previewSize.width, previewSize.height)
    }

    fun stopRecording(callback: (suc: Boolean, outputFile: File?, duration: Long) -> Unit) {
        camera.stopRecording(callback)
    }

    fun isRecording(): Boolean {
        return camera.recording
    }


    companion object {
        val imageOpacity = 0.6f
    }

    /** Sets overlay image opacity.
     * range: 0f - transparent <--> 1f opaque */
    fun setOpacity(opacity: Float) {
        currentOpacity = opacity
        arOutlineLayer.setOutlineAlpha(currentOpacity)
    }

    /**
     * Only detaches the processor; the detector and its state are kept, so resumeDetection
     * continues from the same state.
     */
    fun stopDetection() {
        camera.removeFrameProcessor(frameProcessor)
    }

    fun setZoomEnabled(enabled: Boolean) {
        cameraContainer.isZoomEnabled = (enabled)
        camera.setHandleTouches(enabled)
    }

    /**
     * Does nothing when showTroubleshootingMessage is false or activity is null. Closing the
     * dialog looks this view up by id and restarts the 10 second timer, and its button opens the
     * help slideshow only when hosted in MainActivity.
     */
    fun showTroubleshootingMessage() {
        if (showTroubleshootingMessage) {
            activity?.let {
                currentTroubleShootingDialog = Utils.showDialogBox(
                    it,  R.id.root_lt,
                    "troubleshootingAR_header".localized(), "troubleshootingAR_body".localized(), closeAction = {
                        it.activity?.findViewById<ARCameraViewPortrait?>(R.id.ar_camera_view_portrait)?.resetTroubleshootingTimer()
                    },
                    buttons = arrayOf(
                        DialogBoxFragment.DialogBoxButton {
                            if (it.activity != null && it.activity is MainActivity) {
                                (it.activity as MainActivity).showArHelpSlideShow()
                            }
                        }.also { it.text = "troubleshootingAR_button".localized() }
                    )
                )
            }
        }
    }

    fun resetTroubleshootingTimer() {
        startTime = System.currentTimeMillis()
        isTroubleshootingVisible = false
    }

    /**
     * Clears all processors, so both resumePreview and resumeDetection are needed before frames
     * are detected again.
     */
    fun pause() {
        camera.clearFrameProcessors()
        camera.pausePreview()
    }

    fun resumePreview() {
        camera.resumePreview()
    }

    fun resumeDetection() {
        camera.addFrameProcessor(frameProcessor)
    }

    fun restartDetector() {
        if (detectorAddr != 0.toLong()) {
            main()?.restartDetector(detectorAddr)
        }
    }

    /**
     * Snaps the zoom back to 1 with no animation, restarts the detector, hides the outline and
     * clears the processors; detection stays off until resumeDetection is called.
     */
    fun reset() {
        camera.setAutoFocusEnabled(true)
        startTime = System.currentTimeMillis()
        cameraContainer.animateZoomAndPan(1f, 0f, 0f, android.view.animation.LinearInterpolator(), 0)
        restartDetector()
        Log.w(TAG, "reset: detector restarted")

        isImageVisible = false
        Log.v(TAG, "RESET, imageVisible: $isImageVisible")
        arOutlineLayer.hideOutline()

        isFirstDetect = true

        camera.clearFrameProcessors()
    }

    /**
     * When called from mcRemoved with showRemovedMessage true, the detector is not restarted.
     * Detection is stopped first and resumed only in the end callback of the 800 ms zoom-out,
     * which also rearms the first-recognition zoom and the troubleshooting message.
     */
    fun recalibrate(showRemovedMessage: Boolean = false) {
        setZoomEnabled(false)
        stopDetection()
        Log.w(TAG, "RECALIBRATE: detection stopped")

        camera.setAutoFocusEnabled(true)
        startTime = System.currentTimeMillis()

        // resets canvas position
        cameraContainer.animateZoomAndPan(1f, 0f, 0f, android.view.animation.DecelerateInterpolator(3.0f), 800) {
            if (!showRemovedMessage) {
                restartDetector()
                Log.w(TAG, "RECALIBRATE: detector restarted")
            }
            isFirstDetect = true
            wasTroubleShootingShowed = false
            resumeDetection()
            Log.w(TAG, "RECALIBRATE: detection resumed")
        }

        // hides ar overlay
        if (isImageVisible) {
            arOutlineLayer.animateOutlineHide {
                isImageVisible = false
                Log.v("AROutlineLayer", "RECALIBRATE, imageVisible: $isImageVisible")
            }
        }
    }

    /**
     * The detector result is read as follows: element 0 is the code, and elements 2 to 9 are four
     * corner points as x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
     */
    fun processFrame(input: ByteArray, width: Int, height: Int, rotation: Int) {
        val res = (main()!!.detect(detectorAddr, input, width, height, rotation))
        val resCode = res[0].toInt()
        Log.d(TAG, "Res Code: " + resCode)

        when (resCode) {
            1 -> if (lastResCode != 1) {
                mcRemoved()
            }
            2 ->{}
            0 -> {
                val coords = res.sliceArray(2..9)

                camera.setAutoFocusEnabled(false)

                // Maps the eight values in place from frame to camera view coordinates;
                // initDetector has built the matrix before any detector exists.
                frameToScreenTransform.also {
                    it!!.mapPoints(coords)
                }

                val topLeft = PointF(coords[0], coords[1])
                val topRight = PointF(coords[2], coords[3])
                val bottomRight = PointF(coords[4], coords[5])
                val bottomLeft = PointF(coords[6], coords[7])


                // Axis-aligned box around the quad, e.g. left corners at x 100 and 120 give a left
                // edge of 100; the box sets the zoom target below.
                val left = Math.min(topLeft.x, bottomLeft.x)
                val top = Math.min(topLeft.y, topRight.y)
                val right = Math.max(bottomRight.x, topRight.x)
                val bottom = Math.max(bottomRight.y, bottomLeft.y)

                val width = right - left
                val height = bottom - top

                arOutlineLayer.setCorners(topLeft, topRight, bottomRight, bottomLeft)

                Log.w(TAG, "UI_THREAD    isFirstRecognition ${isFirstDetect}")

                // Captured before the flag is cleared, so the posted UI block still knows this was
                // the first recognition even though later frames see false.
                val isFirstDetectForUiThread = isFirstDetect
                if (this.isFirstDetect) this.isFirstDetect = false

                main()!!.runOnUiThread {
                    currentTroubleShootingDialog?.close { isTroubleshootingVisible = false }
                    Log.v(TAG, "UI THREAD: isFirstDetectForUiThread: $isFirstDetectForUiThread")
                    try {
                        arOutlineLayer.setImage(outlineBitmap!!)
                        arOutlineLayer.invalidate()

                        if (isFirstDetectForUiThread) {
                            // on first recognition, zooms in and shows the overlay
                            if (isTimelapseEnabled && !isTimelapseRecordStarted) takeVideo()

                            recognizedCallback?.invoke(System.currentTimeMillis() - startTime)

                            // Zooms so the target spans 80% of the screen width and pans its
                            // centre to the window centre. Example: screen and window width 1080,
                            // camera.x 0, box left 270 and width 540 give scale 1.6 and x = 540 -
                            // 540 * 1.6 = -324.
                            val scale = (Utils.screenWidth / width) * 0.8f
                            val x = Utils.windowWidth / 2 - (camera.x + left + width / 2f) * scale
                            val y = Utils.windowHeight / 2 - (camera.y + top + height / 2f) * scale

                            cameraContainer.animateZoomAndPan(
                                scale, x, y,
                                DecelerateInterpolator(2.0f), 1800L
                            ) {
                                zoomedInAfterRecognizeCallback?.invoke()
                            }

                            isImageVisible = true
                            Log.v(TAG, "DETECTION, imageVisible: $isImageVisible")
                            arOutlineLayer.animateOutlineShow(currentOpacity)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } 7-> {
                // Code 7 only keeps autofocus off; nothing else changes.
                camera.setAutoFocusEnabled(false)
            }
            else -> {
                // shows troubleshooting if nothing was recognized within 10 seconds
                if (isFirstDetect
                    && !isTroubleshootingVisible
                    && !wasTroubleShootingShowed
                    && System.currentTimeMillis() - startTime > 10000
                ) {
                    // Both flags are set before posting, so later frames do not post the dialog
                    // again; wasTroubleShootingShowed is cleared only by recalibrate.
                    isTroubleshootingVisible = true
                    wasTroubleShootingShowed = true
                    main()!!.runOnUiThread {
                        showTroubleshootingMessage()
                    }
                }
            }
        }

        // Recorded for every code, including codes that trigger no action.
        lastResCode = resCode
    }

    /**
     * Returns at once unless canvas removal is enabled; otherwise the UI is told the target was
     * lost and a recalibration is run without restarting the detector.
     */
    fun mcRemoved() {
        if (!isCanvasRemovalEnabled) return
        main()?.runOnUiThread {
            notRecognizedCallback?.invoke()
            recalibrate(true)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        destroy()
    }

    /**
     * Sets destroying first so any new frame returns at once, then waits on the latch of the
     * latest frame before releasing the camera, the callbacks, the container listeners and the
     * outline bitmap.
     */
    fun destroy() {
        destroying = true
        try {
            frameProcessorLatch?.await(2000, TimeUnit.MILLISECONDS)
            camera.setLifecycleOwner(null)
            camera.close()
            camera.destroy()
            frameProcessor = null
            recognizedCallback = null
            notRecognizedCallback = null
            cameraContainer.layoutMovedOrZoomed = (null)
            cameraContainer.clickListener = (null)
            outlineBitmap?.recycle()
            outlineBitmap = null
        } catch (e: Exception) {
        }
    }
}
