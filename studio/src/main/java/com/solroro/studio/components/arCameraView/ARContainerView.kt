/*
 * Hosts a camera preview with an outline overlay that a native detector moves onto a detected
 * four-cornered shape in the frame. It also records timelapse video and handles drag-mode touches.
 * Camera frames reach FrameProcessorAnalyser, which creates the native detector on the first
 * eligible frame and then sends at most one frame per 250 ms to processFrame. On status 0,
 * processFrame scales the corners into view coordinates and passes them to AROutlineLayer. On the
 * first detection after init, reset or recalibrate, it posts a zoom-and-pan to the outline on the
 * UI thread. init must run before any other method, because it binds every lateinit view. When the
 * view is detached, destroy waits briefly for the frame in flight and then frees the native
 * detector.
 */
package com.solroro.studio.components.arCameraView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner

import com.solroro.studio.R
import com.solroro.studio.components.ZoomFrameLayout
import com.solroro.studio.components.arCameraView.models.TimelapseParams
import com.solroro.studio.components.cameraView.CameraView
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.models.server.ProjectServerModel
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.LogReportSvc
import com.solroro.studio.services.TimelapseSvc
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.compose.toPx

import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ARContainerView : FrameLayout, KoinComponent {

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
  ) : super(
    context,
    attrs,
    defStyleAttr
  )

  /**
   * The services are resolved lazily through Koin on first use.
   */
  private val appConfigSvc by inject<AppConfigSvc>()
  private val localDataSvc by inject<LocalDataSvc>()
  private val timelapseSvc by inject<TimelapseSvc>()
  private val logReportSvc by inject<LogReportSvc>()

  private lateinit var cameraContainer: ZoomFrameLayout
  private lateinit var arOutlineLayer: AROutlineLayer
  private lateinit var cameraView: CameraView
  private lateinit var cameraLt: ConstraintLayout

  /**
   * Holds the time in milliseconds of the last frame sent to the detector; the analyzer compares
   * it with detectInterval to throttle detection.
   */
  private var lastDetect: Long = 0

  // ms (roughly 4fps)
  private val detectInterval = 250

  /**
   * Set by the analyzer around processFrame, so a frame that arrives while another is being
   * detected is dropped.
   */
  private var isProcessing: Boolean = false
  private var isFirstFrameProcessed = false
  private var mLifecycleOwner: LifecycleOwner? = null
  /**
   * Holds the handle of the native detector, or 0 when none exists yet. It is passed to every
   * native call, and restart and destroy are skipped while it is 0.
   */
  private var detectorAddress: Long = 0
  private var frameProcessorHandler = Handler(Looper.getMainLooper())
  private var recognizedCallback: ((scaleFactor: Float) -> Unit)? = null
  private var zoomedInAfterRecognizeCallback: (() -> Unit)? = null
  private var notRecognizedCallback: (() -> Unit)? = null
  /**
   * Stores the layer's surface size when smart trace is switched off, so that recalibrate can put
   * it back.
   */
  private var lastSurfaceSize: AROutlineLayer.Size = AROutlineLayer.Size.Square

  private val defaultImageOpacity = 0.6f
  private var currentOpacity = defaultImageOpacity
  /**
   * Read only inside init, so it must be assigned before init to take effect.
   */
  var initialOutlineTransformation: ProjectDomainModel.ImageTransformation? = null
  var initialDumbModeTransform: ProjectDomainModel.ImageTransformation? = null
  private var autoTrackEnabled = true
  private var detectionEnabled = true
  private var dragModeEnabled = false
  private var cameraLtClickCallback: (() -> Unit)? = null
  private var initializedCallback: (() -> Unit)? = null
  var pictureTakenCallback: ((Bitmap) -> Unit)? = null
  var onRecordingStarted: (() -> Unit)? = null
  var onRecordingPaused: (() -> Unit)? = null
  var onRecordingResumed: (() -> Unit)? = null
  var recordingTimerIncremented: (() -> Unit)? = null
  var onScreenTouchInDragMode: (() -> Unit)? = null
  var onArLayerTransform: ((transform: ProjectServerModel.ImageTransformation) -> Unit)? = null
  var onViewTransform: ((transform: ProjectServerModel.ImageTransformation) -> Unit)? = null
  /**
   * While this is null, enableAutoFocus and lockFocus launch nothing and the focus mode stays
   * unchanged.
   */
  var coroutineScope: CoroutineScope? = null
  private var isImageVisible = false
  private var lastResCode = -1
  private var clickDetector: GestureDetector? = null
  private var startTime: Long = 0
  @Volatile
  private var frameProcessorLatch: CountDownLatch? = null
  /**
   * Reads appConfigSvc.timelapseParams once when the view is constructed, which also resolves the
   * injected service at that point.
   */
  private var timelapseParams: TimelapseParams = appConfigSvc.timelapseParams
  /**
   * Either 0.707 or 1.0. It is set on a first detection and handed to recognizedCallback on the UI
   * thread.
   */
  private var detectedAspectRatio = 1.0f
  val wideLensSupported: Boolean
    get() = cameraView.wideLensSupported
  val isWideLens: Boolean
    get() = cameraView.isWideLens
  /**
   * Passed to timelapseSvc.saveVideo when a stopped recording is saved.
   */
  var sessionId: String = ""

  /**
   * When false, onResume and onPause do nothing.
   */
  var handleLifeCycle = true

  /**
   * Inflates the layout, binds the views and starts the camera with the frame analyser.
   * onArLayerTransform, onViewTransform and initialOutlineTransformation are copied into the layer
   * here, so assigning them after init has no effect on it.
   */
  fun init(
    lifecycleOwner: LifecycleOwner,
    initCallback: () -> Unit,
    firstFrameRecognized: (Float) -> Unit,
    onCameraLtClick: () -> Unit
  ) {
    initializedCallback = {
      initCallback.invoke()
      Log.v(TAG, "on initializedCallback!")
    }
    recognizedCallback = firstFrameRecognized
    cameraLtClickCallback = onCameraLtClick
    mLifecycleOwner = lifecycleOwner
    inflate(context, R.layout.view_ar_camera, this)
    arOutlineLayer = findViewById<AROutlineLayer>(R.id.ar_outline_layer)
    cameraContainer = findViewById<ZoomFrameLayout>(R.id.camera_container)
    cameraView = findViewById<CameraView>(R.id.camera)
    cameraLt = findViewById<ConstraintLayout>(R.id.camera_lt)
    // Frames can start arriving from here on. The native detector is not created yet; the analyser
    // creates it on the first eligible frame.
    cameraView.startCamera(lifecycleOwner, FrameProcessorAnalyser()) {}
    enableAutoFocus()
    initialOutlineTransformation?.let {
      arOutlineLayer.setInitialTransform(it)
    }
    cameraContainer.clickListener = { _, _ ->
      cameraLtClickCallback?.invoke()
    }
    arOutlineLayer.setOutlineAlpha(currentOpacity)
    arOutlineLayer.onArLayerTransform = onArLayerTransform
    arOutlineLayer.onViewTransform = onViewTransform
    startTime = System.currentTimeMillis()
    clickDetector = GestureDetector(context, ClickGestureDetector())
  }

  fun takeSnapshot() {
    // Does nothing while pictureTakenCallback is null.
    pictureTakenCallback?.let { callback ->
      cameraView.takePreviewSnapshot(
        callback
      )
    }
  }

  fun onSurfaceShapeChange(size: AROutlineLayer.Size) {
    arOutlineLayer.setSurfaceSize(size)
  }

  fun setArBitmap(bitmap: Bitmap?) {
    // A null bitmap is ignored, and the layer keeps its previous image.
    bitmap?.let {
      arOutlineLayer.setImage(bitmap)
    }
  }

  fun setArOutlineLayerColor(color: Int) {
    arOutlineLayer.setFrameColor(color)
  }

  fun resetOutlineLayerPosition() {
    arOutlineLayer.resetImagePosition()
  }

  /**
   * Turning drag mode on disables pinch zoom on the container and makes this view intercept and
   * consume touches.
   */
  fun setDragMode(enabled: Boolean) {
    dragModeEnabled = enabled
    setZoomEnabled(!dragModeEnabled)
  }

  fun stopRecordingVideo(callback: () -> Unit) {
    // Stops the per-second timer ticks before the recording stops.
    recordingTimerHandler.removeCallbacksAndMessages(null)
    cameraView.stopRecording { isSuccess, file, length ->
      logReportSvc.addLogLine(
        TAG,
        "cameraView.stopRecording result:\n" +
            "isSuccess:$isSuccess, file==null:${file == null}, experience==null:${experience == null} "
      )
      // The video is saved only when the recording succeeded, a file exists and experience is set.
      // Otherwise the callback is invoked immediately without saving.
      if (isSuccess && file != null && experience != null) {
        timelapseSvc.saveVideo(sessionId, file, callback)
      } else {
        callback.invoke()
      }
    }
  }

  val isRecording: Boolean
    get() = cameraView.recording

  fun setOpacity(opacity: Float) {
    currentOpacity = opacity
    arOutlineLayer.setOutlineAlpha(currentOpacity)
  }

  /**
   * Snaps the zoom back instantly (duration 0), restarts the detector and hides the outline.
   * Setting isFirstDetect means the next detection zooms in and shows the outline again.
   */
  fun reset() {
    enableAutoFocus()
    startTime = System.currentTimeMillis()
    cameraContainer.animateZoomAndPan(
      zoom = 1f,
      xPan = 0f,
      yPan = 0f,
      interpolator = LinearInterpolator(),
      duration = 0L
    )
    safeRestartDetector()
    Log.w(TAG, "reset: detector restarted")
    isImageVisible = false
    Log.v(TAG, "RESET, imageVisible: $isImageVisible")
    arOutlineLayer.hideOutline()
    isFirstDetect = true
  }

  /**
   * Disables zoom and stops detection for the 800 ms zoom-out. The completion block then restarts
   * the detector (unless showRemovedMessage is true), restores the layer and lastSurfaceSize, and
   * resumes detection. Zoom stays disabled until the next first detection turns it back on.
   */
  fun recalibrate(showRemovedMessage: Boolean = false) {
    setZoomEnabled(false)
    stopDetection()
    Log.w(TAG, "RECALIBRATE: detection stopped")
    enableAutoFocus()
    startTime = System.currentTimeMillis()
    cameraContainer.animateZoomAndPan(
      zoom = 1f,
      xPan = 0f,
      yPan = 0f,
      interpolator = DecelerateInterpolator(3f),
      duration = 800
    ) {
      if (showRemovedMessage.not()) {
        safeRestartDetector()
        Log.w(TAG, "RECALIBRATE: detector restarted")
      }
      arOutlineLayer.resetViewPosition()
      arOutlineLayer.setChildLayerLastTransform()
      arOutlineLayer.setSurfaceSize(lastSurfaceSize)
      isFirstDetect = true
      resumeDetection()
      Log.w(TAG, "RECALIBRATE: detection resumed")
    }
    // The outline fade runs at the same time as the zoom-out animation.
    if (isImageVisible) {
      arOutlineLayer.animateOutlineHide {
        isImageVisible = false
        Log.v("AROutlineLayer", "RECALIBRATE, imageVisible: $isImageVisible")
      }
    }
  }

  /**
   * Runs inside post so that cameraView has its size. When enabled is true, only the layer's mode
   * changes. When it is false, detection stops, manual zoom is allowed, and after the zoom-out the
   * outline is reset to a centred square.
   */
  fun switchSmartTraceMode(enabled: Boolean) {
    post {
      arOutlineLayer.setSmartTraceMode(enabled)
      if (!enabled) {
        stopDetection()
        setZoomEnabled(true)
        // Gives a square side of the view width minus a 38 dp margin on each side. For example,
        // with a width of 1080 px and 38 dp at 105 px, the side is 1080 - 210 = 870.
        val dumbModeSize = cameraView.width - 38.dp.toPx().roundToInt() * 2
        arOutlineLayer.animateOutlineHide(800) {}
        cameraContainer.animateZoomAndPan(
          zoom = 1f,
          xPan = 0f,
          yPan = 0f,
          DecelerateInterpolator(3f),
          duration = 800
        ) {
          lastSurfaceSize = arOutlineLayer.currentSurfaceSize
          // Places the square 38 dp from the left and centres it vertically. For example, with a
          // height of 1920, top = (1920 - 870) / 2 = 525.
          arOutlineLayer.resetToSize(38f.dp.toPx(), (cameraView.height - dumbModeSize) / 2f, dumbModeSize)
          initialDumbModeTransform?.let {
            arOutlineLayer.setInitialDumbModeTransform(it)
          }
          arOutlineLayer.resetChildLayerPosition()
          arOutlineLayer.setViewLastTransform()
          isImageVisible = true
          arOutlineLayer.animateOutlineShow(currentOpacity)
        }
      }
    }
  }

  fun switchLens() {
    if (cameraView.isWideLens) {
      cameraView.enableDefaultCamera()
    } else {
      cameraView.enableWideLensCamera()
    }
  }


  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Frees the detector when the view leaves the window.
    destroy()
  }

  fun setAutoTrackEnabled(enabled: Boolean) {
    autoTrackEnabled = enabled
  }

  /**
   * Switches to continuous focus. reset and recalibrate call it so that focus is free again before
   * the next detection.
   */
  fun enableAutoFocus() {
    Log.v("AUTOFOCUS_TAG", "enable")
    coroutineScope?.launch {
      cameraView.doFocus(continuous = true)
    }
  }

  /**
   * Locks focus. processFrame calls it on every result with status 0 or 7.
   */
  fun lockFocus() {
    Log.v("AUTOFOCUS_TAG", "LOCK")
    coroutineScope?.launch {
      cameraView.doFocus(continuous = false)
    }
  }

  /**
   * Set by onPause when a recording was running and consumed by the next onResume, which restarts
   * the recording.
   */
  private var shouldResumeRecording = false
  fun onResume() {
    if (!handleLifeCycle) return
    Log.v("AR_CAMERA_VIEW", "on resume")
    if (shouldResumeRecording) {
      Log.v("AR_CAMERA_VIEW", "Start recording on app resume")
      logReportSvc.addLogLine(TAG,"Start recording on app resume")
      onRecordingResumed?.invoke()
      startRecordingVideo()
    }
    shouldResumeRecording = false
  }

  fun onPause() {
    if (!handleLifeCycle) return
    Log.v("AR_CAMERA_VIEW", "pause called")
    if (isRecording) {
      shouldResumeRecording = true
      logReportSvc.addLogLine(TAG,"stopRecordingVideo called on pause")
      Log.v("AR_CAMERA_VIEW", "was recording, call stopRecording")
      stopRecordingVideo {
        onRecordingPaused?.invoke()
      }
    }
  }

  var wasRecordingStartedAtLeastOneTime = false
  private var recordingTimerHandler = Handler(Looper.getMainLooper())
  /**
   * Reschedules itself every 1000 ms to tick recordingTimerIncremented. Clearing the queue first
   * keeps a repeated call from running two loops, and stopRecordingVideo ends the loop by clearing
   * the same handler.
   */
  private fun recordingTimerLoop() {
    recordingTimerHandler.removeCallbacksAndMessages(null)
    recordingTimerHandler.postDelayed(
      {
        recordingTimerIncremented?.invoke()
        recordingTimerLoop()
      }, 1000
    )
  }

  private fun initDetector() {
    detectorAddress = initMCDetectorWithAppConfig()
  }

  private var isFirstDetect = true

  private fun setZoomEnabled(enabled: Boolean) {
    cameraContainer.isZoomEnabled = enabled
  }

  var experience: ExperienceDomainModel? = null

  /**
   * The timer loop starts before any checks. Recording itself starts only when app config enables
   * timelapse and the locally stored TimelapseEnabled flag, which defaults to true, is set.
   */
  fun startRecordingVideo() {
    recordingTimerLoop()

    Log.v(
      TAG, "startRecordingVideo called"
    )
    logReportSvc.addLogLine(TAG,"startRecordingVideo called")
    if (timelapseParams.isTimelapseEnabled && localDataSvc.getBoolean(
        LocalDataKey.TimelapseEnabled,
        true
      )
    ) {
      if (timelapseParams.isTimelapseEnabled) {
        Log.v(
          TAG, "startRecordingVideo timelapse enabled. Starting!"
        )
        logReportSvc.addLogLine(TAG,"startRecordingVideo timelapse enabled. Starting!")
        // startRecording returns whether recording actually began, and onRecordingStarted fires
        // only when it did.
        val isRecording = cameraView.startRecording(
          Globals.timelapseRecordingResolution, timelapseParams
        )

        if (isRecording) {
          logReportSvc.addLogLine(TAG,"onRecordingStarted called")
          onRecordingStarted?.invoke()
        }

        logReportSvc.addLogLine(TAG,"recording started: $isRecording")
      }
    }
  }

  private fun safeRestartDetector() {
    if (detectorAddress != 0L) {
      restartDetector(detectorAddress)
    }
  }

  private fun resumeDetection() {
    detectionEnabled = true
  }

  private fun stopDetection() {
    detectionEnabled = false
  }

  /**
   * Called from the analyser with the copied Y plane. result[0] decides the branch. Any other
   * status only updates lastResCode.
   */
  private fun processFrame(
    data: ByteArray,
    width: Int,
    height: Int,
    rowStride: Int,
    rotationDegrees: Int
  ) {
    val result = detect(
      detectorAddr = detectorAddress,
      yuvData = data,
      width = width,
      height = height,
      rowStride = rowStride,
      rotationDegrees = rotationDegrees,
    )

    // result[0] is the detector status code; on 0 the corner points are at result[2..9]
    when (result[0].toInt()) {
      0 -> {
        val corners = result.sliceArray(2..9)
        lockFocus()
        // Maps detector coordinates to container pixels. At 90 or 270 degrees the frame's height
        // is the displayed width. For example, a 640x480 frame rotated 90 degrees in a 1080 px
        // container gives 1080 / 480 = 2.25, so a corner x of 100 becomes 225.
        val scaleFactor =
          cameraContainer.width.toFloat() / (if (rotationDegrees == 90 || rotationDegrees == 270) height else width)
        val tL = PointF(corners[0] * scaleFactor, corners[1] * scaleFactor)
        val tR = PointF(corners[2] * scaleFactor, corners[3] * scaleFactor)
        val bR = PointF(corners[4] * scaleFactor, corners[5] * scaleFactor)
        val bL = PointF(corners[6] * scaleFactor, corners[7] * scaleFactor)
        // Takes the axis-aligned bounding box of the four corners. For example, tL (200, 300) and
        // bR (800, 900) with the other corners inside those bounds give left 200, top 300, width
        // 600 and height 600.
        val dstOutlineLeft = minOf(tL.x, bL.x)
        val dstOutlineTop = minOf(tL.y, tR.y)
        val dstOutlineWidth = maxOf(bR.x, tR.x) - dstOutlineLeft
        val dstOutlineHeight = maxOf(bR.y, bL.y) - dstOutlineTop
        arOutlineLayer.setCorners(tL, tR, bR, bL)
        // Copies the flag before it is cleared below, so the posted UI block still knows that this
        // call was the first detection.
        val isFirstDetect = this.isFirstDetect
        Log.w(
          TAG,
          "UI_THREAD    isFirstRecognition ${this.isFirstDetect}"
        )

        if (this.isFirstDetect) {
          this.isFirstDetect = false
          val focalLength = cameraView.getCameraFocalLengthInPixels()
          val ratio = estimateAspectRatio(
            corners = corners,
            width = width,
            height = height,
            focalLengthPixels = focalLength,
          )
          Log.v(
            "aspect_ratio_test",
            "$ratio focal length: $focalLength"
          )
          // Snaps the estimate to 0.707 when it lies within 0.2 of it. For example, 0.8 gives
          // |0.093| < 0.2 and becomes 0.707, while 1.0 gives 0.293 and becomes 1.0.
          detectedAspectRatio = if (abs(ratio - 0.707) < 0.2) {
            0.707f
          } else {
            1.0f
          }
        }

        handleNewArOutlineCoordinates(
          dstOutlineLeft,
          dstOutlineTop,
          dstOutlineWidth,
          dstOutlineHeight,
          isFirstDetectForUiThread = isFirstDetect
        )
      }

      7 -> {
        lockFocus()
      }
    }
    lastResCode = result[0].toInt()
  }

  /**
   * Posts to the UI thread. Every detection redraws the layer, but only the first one enables
   * zoom, reports the ratio, zooms and pans to centre the outline, and fades it in.
   */
  private fun handleNewArOutlineCoordinates(
    dstOutlineLeft: Float,
    dstOutlineTop: Float,
    dstOutlineWidth: Float,
    dstOutlineHeight: Float,
    isFirstDetectForUiThread: Boolean
  ) {
    post {
      Log.v(TAG, "UI THREAD: isFirstDetectForUiThread: $isFirstDetectForUiThread")
      try {
        arOutlineLayer.invalidate()
        if (!isFirstDetectForUiThread) return@post
        setZoomEnabled(true)
        recognizedCallback?.invoke(detectedAspectRatio)
        // Fits the outline to 80% of the layout width. For example, a 1080 px layout and a 540 px
        // outline give 1080 / 540 * 0.8 = 1.6. The pan then moves the outline centre to the layout
        // centre at that scale.
        var scale = cameraLt.width / dstOutlineWidth * 0.8f
        var transitionX = (cameraLt.width / 2) - (cameraView.x + dstOutlineLeft + dstOutlineWidth / 2) * scale
        var transitionY = (cameraLt.height / 2) - (cameraView.y + dstOutlineTop + dstOutlineHeight / 2) * scale
        var animationDuration = 1800L
        // An outline wider than 1.25 times the layout would need zooming out, so the view stays at
        // scale 1 with no pan instead.
        if (scale < 1) {
          transitionX = 0f
          transitionY = 0f
          scale = 1f
        }

        cameraContainer.animateZoomAndPan(
          zoom = scale,
          xPan = transitionX,
          yPan = transitionY,
          interpolator = DecelerateInterpolator(2f),
          duration = animationDuration
        ) {
          zoomedInAfterRecognizeCallback?.invoke()
        }
        isImageVisible = true
        Log.v(TAG, "DETECTION, imageVisible: $isImageVisible")
        arOutlineLayer.animateOutlineShow(currentOpacity)
      } catch (e: java.lang.Exception) {
        e.printStackTrace()
      }
    }
  }

  override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
    // In drag mode the gesture is taken from the children, so all touches go to onTouchEvent.
    return super.onInterceptTouchEvent(ev) || dragModeEnabled
  }

  override fun onTouchEvent(event: MotionEvent?): Boolean {
    return processTouchEvent(event)
  }

  /**
   * Returns true only in drag mode, which consumes the gesture. Taps go to the click detector, and
   * every event is also passed to the layer with the current zoom scale so that drags follow the
   * zoomed view.
   */
  private fun processTouchEvent(event: MotionEvent?): Boolean {
    if (dragModeEnabled) {
      onScreenTouchInDragMode?.invoke()
      event?.let { clickDetector?.onTouchEvent(it) }
      arOutlineLayer.handleTouch(
        cameraContainer.getCurScale(),
        event
      )
    }
    return dragModeEnabled
  }

  @Volatile
  private var destroying = false
  /**
   * Sets destroying first so that new frames skip detection. It then waits for the latch so that
   * the native detector is not freed while detect is still running on it. Exceptions are printed
   * and ignored.
   */
  private fun destroy() {
    destroying = true
    try {
      frameProcessorHandler.removeCallbacksAndMessages(null)
      // Waits at most two seconds for the frame in flight.
      frameProcessorLatch?.await(
        2000,
        TimeUnit.MILLISECONDS
      )

      recognizedCallback = null
      notRecognizedCallback = null

      cameraContainer.layoutMovedOrZoomed = null
      cameraContainer.clickListener = null

      if (detectorAddress != 0L) {
        destroyMCDetector(detectorAddress)
      }
    } catch (exception: Exception) {
      exception.printStackTrace()
    }
  }

  /**
   * Turns a confirmed single tap in drag mode into cameraLtClickCallback.
   */
  inner class ClickGestureDetector : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
      cameraLtClickCallback?.invoke()
      return true
    }
  }

  inner class FrameProcessorAnalyser : ImageAnalysis.Analyzer {

    /**
     * Fires initializedCallback once, on the first frame, even when detection is disabled. Every
     * path counts down the latch and closes the image, because CameraX delivers no further frames
     * until the image is closed.
     */
    override fun analyze(image: ImageProxy) {
      if (!isFirstFrameProcessed) {
        isFirstFrameProcessed = true
        initializedCallback?.invoke()
      }
      frameProcessorLatch = CountDownLatch(1)
      if (
        !destroying &&
        !isProcessing &&
        detectionEnabled &&
        autoTrackEnabled
      ) {
        // The first eligible frame only creates the detector and is then dropped.
        if (detectorAddress == 0L) {
          initDetector()
          frameProcessorLatch?.countDown()
          image.close()
          return
        }
        // Throttles detection. For example, with lastDetect at 1000, a frame at 1200 is dropped
        // and a frame at 1250 is detected.
        if (
          System.currentTimeMillis() - lastDetect >= detectInterval &&
          !isProcessing
        ) {
          lastDetect = System.currentTimeMillis()
          isProcessing = true

          val buffer: ByteBuffer = image.planes[0].buffer
          // The buffer is sized to the Y plane and allocated again when the plane size changes,
          // because buffer.get(data) copies data.size bytes and throws if the plane is smaller.
          if (!this::data.isInitialized || data.size != buffer.capacity()) {
            data = ByteArray(buffer.capacity())
          }
          try {
            buffer.get(data)
            processFrame(
              data = data,
              width = image.width,
              height = image.height,
              rowStride = image.planes[0].rowStride,
              rotationDegrees = image.imageInfo.rotationDegrees
            )
          } finally {
            // Runs even if processFrame throws, so later frames are not blocked and destroy does
            // not wait the full two seconds.
            isProcessing = false
            frameProcessorLatch?.countDown()
            image.close()
          }
          return
        }

        // Handles a frame dropped by the throttle.
        frameProcessorLatch?.countDown()
        image.close()
        return
      }
      frameProcessorLatch?.countDown()
      image.close()
    }

    /**
     * Reused across frames to avoid allocating a new array for each one.
     */
    lateinit var data: ByteArray
  }

  /**
   * Creates the native detector and returns its handle; the analyser treats 0 as no detector.
   */
  private external fun initMCDetector(
    minCorners: Int,
    snapToCorners: Boolean,
    cornerAlikeThreshold: Int,
    distThreshold: Int
  ): Long

  private external fun destroyMCDetector(detectorAddr: Long)

  /**
   * Returns a status code in element 0 and, on status 0, eight corner coordinates in elements 2 to
   * 9, ordered top-left, top-right, bottom-right, bottom-left as x and y pairs.
   */
  private external fun detect(
    detectorAddr: Long,
    yuvData: ByteArray,
    width: Int,
    height: Int,
    rowStride: Int,
    rotationDegrees: Int
  ): FloatArray

  private external fun restartDetector(detectorAddr: Long)
  private external fun estimateAspectRatio(
    corners: FloatArray,
    width: Int,
    height: Int,
    focalLengthPixels: Float = 0.0f,
  ): Float

  /**
   * Maps the config fields onto the native parameters: minCornerDiffThreshold becomes
   * cornerAlikeThreshold and minCornersMovedThreshold becomes distThreshold.
   */
  private fun initMCDetectorWithAppConfig(): Long {
    val arDetectionParams = appConfigSvc.arDetectionParams
    return initMCDetector(
      minCorners = arDetectionParams.minCorners,
      snapToCorners = arDetectionParams.snapToCorners,
      cornerAlikeThreshold = arDetectionParams.minCornerDiffThreshold,
      distThreshold = arDetectionParams.minCornersMovedThreshold,
    )
  }

  companion object {
    const val TAG = "AR_CAMERA_VIEW"
  }
}
