/*
 * Shows a live camera preview, runs a detector on preview frames, and lays a perspective-warped
 * copy of imageBitmap over the quadrilateral the detector finds, with a draggable marker that sets
 * the overlay's opacity. Frames go from frameProcessor into processFrame, which calls main() to
 * detect and warp, then posts to the UI thread to place imageView, zoom and pan cameraContainer,
 * and swap the finding, rotate and removed overlays. Flags such as isFirstDetect, isProcessing,
 * lastResCode and the overlay booleans coordinate that frame work with the UI thread. Set mode and
 * isPaper before calling init, which binds every lateinit view, installs listeners and registers
 * the frame processor. onDetachedFromWindow undoes this.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.text.SpannedString
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.lifecycle.LifecycleOwner

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Extensions.getCorrectLocationInWindow
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.CommonView.RectangleAnimatedMaskImageView
import com.solroro.canvas.View.CommonView.ZoomFrameLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.frame.FrameProcessor
import com.otaliastudios.cameraview.size.AspectRatio
import com.otaliastudios.cameraview.size.Size
import com.otaliastudios.cameraview.size.SizeSelectors

import kotlin.math.roundToInt

/**
 * All three constructors only delegate to BaseViewMain; no child view exists until init inflates
 * the layout.
 */
class ARCameraViewLandscape : BaseViewMain {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Minimum number of milliseconds between two detector runs. Frames arriving sooner are
     * dropped, so at most four detections run per second.
     */
    val DETECT_INTERVAL = 250
    val ANIMATION_ASPECT_RATIO = 0.009118541f
    val TAG = "CAMERA_VIEW"

    lateinit var camera: CameraView
    lateinit var cameraContainer: ZoomFrameLayout
    lateinit var cameraLt: RelativeLayout
    lateinit var imageView: RectangleAnimatedMaskImageView
    lateinit var coloredImageView: ImageView
    lateinit var findingText: TextView
    lateinit var findingAnimation: SimpleDraweeView
    lateinit var rotateAnimation: SimpleDraweeView
    lateinit var marker: View
    lateinit var topLeftPoint: View
    lateinit var bottomLeftPoint: View
    lateinit var gradientLine: ImageView
    lateinit var gradientTop: View
    lateinit var gradientBottom: View
    lateinit var bottomGlow: ImageView
    /**
     * Used only by showTroubleshootingMessage, which does nothing while this is null.
     */
    var activity: AppCompatActivity? = null

    /**
     * Reference time for the recognition time passed to recognizedCallback and for the
     * troubleshooting timeouts. init, reset, recalibrate and resetTroubleshootingTimer each
     * restart it.
     */
    var startTime: Long = 0
    var isShowing = false
    /**
     * Set while processFrame runs, so a frame that arrives during detection is skipped instead of
     * starting a second one.
     */
    var isProcessing = false
    var isImageVisible: Boolean = false
    var imageOpacity = 0.6f
    /**
     * Must be set before the detector first returns code 0, because processFrame dereferences it
     * with !!.
     */
    var imageBitmap: Bitmap? = null
    var imageColoredBitmap: Bitmap? = null
    var isPaper: Boolean = false
    var mode: ARControllerView.ARMode = ARControllerView.ARMode.SLIDE
    var lastDetect: Long = 0
    private var mLifecycleOwner: LifecycleOwner? = null
    /**
     * Result code of the previous processed frame. Removal handling compares against it so it
     * reacts only when the code changes to 1; -1 means no frame yet.
     */
    var lastResCode = -1
    /**
     * Receives the milliseconds between startTime and the first successful recognition.
     */
    var recognizedCallback: ((Long) -> Unit)? = null
    var notRecognizedCallback: (() -> Unit)? = null
    var transparencyMarkerPointerUp: (() -> Unit)? = null
    /**
     * True until the first successful detection. It selects the reveal animation over a plain
     * bitmap swap, and it lets detection run once even when continuous recognition is off. reset
     * and recalibrate set it back to true.
     */
    var isFirstDetect = true
    /**
     * Also the marker's position along the segment from topLeftPoint (1) to bottomLeftPoint (0).
     * updateMarkerPosition and the drag handler keep the opacity and the position in step.
     */
    var currentOpacity = imageOpacity
    /**
     * With markerC, describes the line through the two corner points as x = markerB * y + markerC.
     * updateMarkerPosition computes both, and the drag handler uses them to keep the marker on
     * that line.
     */
    var markerB: Float = 0f
    var markerC: Float = 0f
    /**
     * Vertical window range that the marker's centre may be dragged within, from the higher corner
     * to the lower one.
     */
    var markerMinY: Float = 0f
    var markerMaxY: Float = 0f
    /**
     * Window position of the top-left corner. Distance from it sets opacity while dragging.
     */
    var markerStartPoint = PointF(0f, 0f)
    var currentMarkerMaxDistance: Float = 0f
    var isContRecognitionEnabled = true
    var isCanvasRemovalEnabled: Boolean = false
    var isMarkerMoving: Boolean = false
    var isFindingOverlayVisible = false
    var isRemovedOverLayVisible = false
    var isRotateOverlayVisible = false
    var isTroubleshootingMessageVisible = false
    /**
     * Recorded by updateCameraPreviewFixedSize and used by scaleCameraPreview. Both stay 0 unless
     * that method ran on a device below API N.
     */
    var initialCameraWidth = 0
    var initialCameraHeight = 0
    /**
     * The first frame only creates the detector and is discarded. Later frames are throttled by
     * DETECT_INTERVAL and isProcessing before being passed to processFrame.
     */
    var frameProcessor: FrameProcessor? = FrameProcessor { frame ->
        if (detectorAddr == 0L) {
            // Runs on the first frame, so initDetector reads mode and isPaper as they are at that
            // moment, not at construction.
            initDetector()
            return@FrameProcessor
        }

        // lastDetect is updated even when the next check returns early, so rejected frames still
        // start a new interval.
        if (System.currentTimeMillis() - lastDetect >= DETECT_INTERVAL && !isProcessing) {
            lastDetect = System.currentTimeMillis()
            // With continuous recognition off, frames are processed only until the first
            // recognition, and again after reset or recalibrate sets isFirstDetect.
            if (!isContRecognitionEnabled && !isFirstDetect) {
                return@FrameProcessor
            }
            isProcessing = true
            // The processor relies on the frame data being a ByteArray.
            val input = frame.getData() as ByteArray
            processFrame(input, frame.getSize().width, frame.getSize().height, frame.getRotationToView())
            // Cleared once processFrame returns. UI work that processFrame posted may still be
            // pending at this point.
            isProcessing = false
        }
    }

    // MARK: Detection
    var detectorAddr: Long = 0
    /**
     * Localization key for the default bottom text. It is passed through localized() each time the
     * text is shown.
     */
    var findingString: String = "PlaceNewMC"

    /**
     * Stores the detector handle in detectorAddr; frameProcessor compares it with 0 to decide
     * whether setup has happened yet. The remaining calls configure orientation errors and removal
     * reports on that handle.
     */
    fun initDetector() {
        detectorAddr = main()?.initMCDetectorWithAppConfig() ?: 0
        val reportRemoval: Boolean
        if (mode == ARControllerView.ARMode.SLIDE) {
            main()!!.setErrorOnWrongOrientation(detectorAddr, false)
            // no removal reports for paper
            reportRemoval = !isPaper
        } else {
            // orientation errors only if enabled in the config
            main()!!.setErrorOnWrongOrientation(detectorAddr, AppConfig.getIsLogoOrientationEnabled())
            // report canvas removal
            reportRemoval = true
        }
        main()!!.setReportRemoval(detectorAddr, reportRemoval)
    }

    /**
     * Must run once before any other method: it inflates the layout, binds every lateinit view,
     * chooses the preview size, applies config and stored opacity, wires the zoom, tap and marker
     * listeners, and finally attaches the frame processor.
     */
    fun init(lifecycleOwner: LifecycleOwner) {
        mLifecycleOwner = lifecycleOwner
        inflate(context, R.layout.view_camera, this)
        imageView = findViewById(R.id.image)
        coloredImageView = findViewById(R.id.image_colored)
        findingText = findViewById(R.id.finding_text)
        cameraContainer = findViewById(R.id.camera_container)
        camera = findViewById(R.id.camera)
        cameraLt = findViewById(R.id.camera_lt)
        findingAnimation = findViewById(R.id.finding_animation)
        marker = findViewById(R.id.marker)
        topLeftPoint = findViewById(R.id.top_left_point)
        bottomLeftPoint = findViewById(R.id.bottom_left_point)
        gradientLine = findViewById(R.id.gradient_line)
        gradientTop = findViewById(R.id.top_gradient)
        gradientBottom = findViewById(R.id.bottom_gradient)
        bottomGlow = findViewById(R.id.bottom_glow)
        rotateAnimation = findViewById(R.id.rotate_animation)

        camera.setPlaySounds(false)
        // Pick the smallest preview size of at least 1000px with the aspect ratio of the largest picture size
        camera.setPreviewStreamSize { sizes ->
            val cameraOptions = camera.getCameraOptions()
            // Picture sizes may be unavailable (null). In that case the smallest preview size
            // supplies the aspect ratio instead.
            val pictureSizes = cameraOptions?.supportedPictureSizes
            val largestPictureSize: Size
            largestPictureSize = if (pictureSizes != null) {
                val pictureSize = ArrayList(pictureSizes)
                SizeSelectors.biggest().select(pictureSize)[0]
            } else {
                SizeSelectors.smallest().select(sizes)[0]
            }

            // Keeps sizes with exactly the chosen aspect ratio (tolerance 0) that reach 1000 px on
            // at least one side. For example, with a 4:3 ratio, 640x480 is rejected while 1280x960
            // qualifies.
            val filteredSizes = SizeSelectors.and(
                    SizeSelectors.aspectRatio(AspectRatio.of(largestPictureSize), 0F),
                    SizeSelectors.smallest(),
                    SizeSelectors.or(SizeSelectors.minHeight(1000), SizeSelectors.minWidth(1000))
            ).select(sizes)
            // If no size meets every condition, the whole list is returned unfiltered so the
            // camera can still pick a size.
            if (filteredSizes.isEmpty()) {
                Log.e(TAG, "No preview sizes were found !!!")
                sizes
            } else {
                filteredSizes
            }
        }

        // Outside SLIDE mode, the config decides continuous recognition and canvas removal. In
        // SLIDE mode the field defaults stay: continuous on, removal off.
        if (mode != ARControllerView.ARMode.SLIDE) {
            isContRecognitionEnabled = AppConfig.getIsContRecognitionEnabled()
            isCanvasRemovalEnabled = AppConfig.getIsMCRemovalEnabled()
        }

        val lastArOpacity = AppConfig.lastArOpacity
        // -1 means no stored opacity. Stored values below 0.2 are raised to 0.2, so 0.05 becomes
        // 0.2 and the overlay is never nearly invisible at start.
        if (lastArOpacity != -1f) {
            currentOpacity = if (lastArOpacity < 0.2f) 0.2f else lastArOpacity
        }

        if (mode != ARControllerView.ARMode.SLIDE) {
            // disable zoom
            setZoomEnabled(false)
        }

        // Each gradient is scaled to a square tile whose side derives from 100 via Utils. With
        // REPEAT on X, the tile repeats across the view's width while the view's height equals one
        // tile.
        val grayImageWH = Utils.calculateMinWidthScaledValue(100)
        val gradient_vdown = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.gradient_vdown), grayImageWH, grayImageWH, false)
        val gradient_vup = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.gradient_vup), grayImageWH, grayImageWH, false)
        val drawableDown = BitmapDrawable(resources, gradient_vdown)
        val drawableUp = BitmapDrawable(resources, gradient_vup)
        drawableDown.tileModeX = Shader.TileMode.REPEAT
        drawableUp.tileModeX = Shader.TileMode.REPEAT

        gradientTop.layoutParams.height = grayImageWH
        gradientBottom.layoutParams.height = grayImageWH
        gradientTop.background = drawableDown
        gradientBottom.background = drawableUp

        // Both gradients fade to 0.75 over 333 ms after a one-second delay.
        gradientTop.animate().alpha(0.75f).setDuration(333).startDelay = 1000
        gradientBottom.animate().alpha(0.75f).setDuration(333).startDelay = 1000

        // The marker stays invisible until revealMarker fades it in at the end of the first reveal
        // animation.
        marker.alpha = 0f
        gradientLine.alpha = 0f

        // Panning or zooming moves the corner views on screen, so the marker is re-placed after
        // every change.
        cameraContainer.layoutMovedOrZoomed = { updateMarkerPosition() }
        // Converts window tap coordinates to camera-view coordinates for the focus point. Example:
        // a tap at x 700, camera at window x 100, scale 2 gives 300.
        cameraContainer.clickListener = { x, y ->
            val loc = IntArray(2)
            camera.getCorrectLocationInWindow(loc)
            val autoFocusX = (x - loc[0]) * (1 / cameraContainer.getCurScale())
            val autoFocusY = (y - loc[1]) * (1 / cameraContainer.getCurScale())
            // A failing focus request is printed and ignored so it cannot crash the tap handler.
            try {
                camera.startAutoFocus(autoFocusX, autoFocusY)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // offset of the touch inside the marker, kept between touch events
        var _xDelta: Float = 0f
        // Drag handler for the opacity marker. ACTION_DOWN stores event.y, the grab offset inside
        // the marker, so the marker keeps its position under the finger while moving.
        marker.setOnTouchListener { v, event ->
            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    Log.v("MARKER_TOUCH", "DOWN")
                    _xDelta = event.y
                    isMarkerMoving = true
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isMarkerMoving) {
                        // A move is applied only while the marker's centre stays within
                        // markerMinY..markerMaxY. Outside that range the marker stays where it
                        // last was.
                        if (event.rawY - _xDelta + marker.height / 2f >= markerMinY &&
                                event.rawY - _xDelta + marker.height / 2f <= markerMaxY) {
                            marker.y = event.rawY - _xDelta
                            // x follows from the corner line, so the marker's right edge slides
                            // along the segment between the two corners.
                            marker.x = markerB * (marker.y + marker.height / 2f) + markerC - marker.width
                            // Distance from the top-left corner to the midpoint of the marker's
                            // right edge, which lies on the corner line.
                            val distance = Math.sqrt(Math.pow((markerStartPoint.x - (marker.x + marker.width)).toDouble(), 2.0).toFloat() +
                                    Math.pow((markerStartPoint.y - (marker.y + marker.height / 2f)).toDouble(), 2.0).toFloat().toDouble())
                            // Opacity falls linearly along the segment. Example: segment length
                            // 400 and distance 100 give 0.75; at the bottom-left corner it reaches
                            // 0.
                            currentOpacity = 1 - (distance.toFloat() / currentMarkerMaxDistance)
                            imageView.alpha = currentOpacity
                            Log.v("MARKER_TOUCH", "MOVE markerMinY=$markerMinY, markerMaxY=$markerMaxY, eventY = ${event.rawY}")
                            Log.v(TAG, "current opacity $currentOpacity, markerStartPoint.x: ${markerStartPoint.x}, markerStartPoint.y: ${markerStartPoint.y}, marker.x: ${marker.x}, marker.y: ${marker.y}")
                        }
                    }
                    // Moves are consumed even when ignored, so the marker keeps receiving the
                    // gesture.
                    true
                }
                MotionEvent.ACTION_UP -> {
                    Log.v("MARKER_TOUCH", "UP")
                    // Fires once per drag, after the last opacity has been applied.
                    transparencyMarkerPointerUp?.invoke()
                    isMarkerMoving = false
                    true
                }
                else -> true
            }
        }

        findingText.text = findingString.localized()
        // The text is sized from a scaled 40 and made as tall as the bottom bar. It starts
        // transparent and pushed down by the bar height, so showFindingTextAndAnimation can fade
        // it in and spring it up.
        findingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(40f))
        findingText.layoutParams.height = Utils.getBottomBarHeight()
        findingText.alpha = 0f
        findingText.translationY = Utils.getBottomBarHeight().toFloat()

        // Makes the camera layout cover the full screen, the same space that the detected points
        // are scaled into.
        cameraLt.layoutParams = FrameLayout.LayoutParams(Utils.screenWidth, Utils.screenHeight)
        imageView.alpha = currentOpacity
        // Binding the camera to the lifecycle owner passed to init lets the camera follow that
        // owner's lifecycle.
        camera.setLifecycleOwner(mLifecycleOwner!!)
        // Frames start flowing here; the first one creates the detector.
        camera.addFrameProcessor(frameProcessor)

        initFindingAnimation()
        initRotateAnimation()
        startTime = System.currentTimeMillis()

        // showFindingTextAndAnimation ignores this flag in SLIDE mode, so setting it first does
        // not block the call. It still marks the overlay as visible for hideAllOverlays.
        if (mode == ARControllerView.ARMode.SLIDE) {
            // show Finding overlay from the beginning of the tutorial
            isFindingOverlayVisible = true
        }
        showFindingTextAndAnimation()
    }

    /**
     * Required to make [scaleCameraPreview] work.
     */
    fun updateCameraPreviewFixedSize() {
        // Only devices below API N do anything here. On newer versions the initial sizes stay 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Posted so the camera has been laid out and its width and height are known.
            camera.post {
                // Fix the size of the preview
                // This will allow us to scale it down later without getting it back to normal size
                val view = camera.cameraPreview.view
                if (view is SurfaceView) {
                    val holder = view.holder
                    holder.setFixedSize(camera.width, camera.height)
                }
                initialCameraWidth = camera.width
                initialCameraHeight = camera.height
            }
        }
    }

    /**
     * Scales the camera preview view relative to its initial size.
     */
    fun scaleCameraPreview(scale: Float) {
        // Sizes the preview from the recorded initial size. Example: 1080x1920 with scale 0.5
        // gives 540x960.
        val params = camera.cameraPreview.view.layoutParams
        params.width = (initialCameraWidth * scale).roundToInt()
        params.height = (initialCameraHeight * scale).roundToInt()
        camera.cameraPreview.view.layoutParams = params
    }

    /**
     * Only unregisters frameProcessor; the detector keeps its state, and resumeDetection registers
     * it again.
     */
    fun stopDetection() {
        camera.removeFrameProcessor(frameProcessor)
    }

    /**
     * Container zoom and the camera's own touch handling are switched together, so both receive
     * gestures or neither does.
     */
    fun setZoomEnabled(enabled: Boolean) {
        cameraContainer.isZoomEnabled = (enabled)
        camera.setHandleTouches(enabled)
    }

    /**
     * Sets the visible flag so processFrame does not raise the dialog again until
     * resetTroubleshootingTimer clears it.
     */
    fun showTroubleshootingMessage() {
        if (activity == null)
            return
        isTroubleshootingMessageVisible = true
        Utils.showDialogBox(activity!!, R.id.root_lt, SpannedString(""), "ARTroubleshootingMessage".localized(), null, null) { }
    }

    /**
     * Restarts both troubleshooting timeouts and allows the message to appear again.
     */
    fun resetTroubleshootingTimer() {
        startTime = System.currentTimeMillis()
        isTroubleshootingMessageVisible = false
    }

    /**
     * Removes every frame processor from the camera and pauses the preview. resumeDetection and
     * resumePreview undo the two parts separately.
     */
    fun pause() {
        findingAnimation.visibility = View.GONE
        findingText.visibility = View.GONE
        camera.clearFrameProcessors()
        camera.pausePreview()
    }

    fun resumePreview() {
        camera.resumePreview()
    }

    fun resumeDetection() {
        camera.addFrameProcessor(frameProcessor)
    }

    /**
     * Does nothing until the first frame has created the detector.
     */
    fun restartDetector() {
        if (detectorAddr != 0L) {
            main()?.restartDetector(detectorAddr)
        }
    }

    /**
     * Returns to the unrecognized state: the zoom resets instantly (duration 0), the detector
     * restarts, the finding overlay shows, and both images hide. Frame processors are cleared, so
     * detection stays off until resumeDetection is called.
     */
    fun reset() {
        camera.setAutoFocusEnabled(true)
        startTime = System.currentTimeMillis()
        cameraContainer.animateZoomAndPan(1f, 0f, 0f, LinearInterpolator(), 0)
        restartDetector()
        Log.w(TAG, "reset: detector restarted")
        showFindingTextAndAnimation()
        isImageVisible = false
        Log.v(TAG, "RESET, imageVisible: $isImageVisible")
        imageView.visibility = View.GONE
        coloredImageView.visibility = View.GONE
        isFirstDetect = true
        camera.clearFrameProcessors()
        marker.alpha = 0f
    }

    /**
     * Detection stops while the zoom animates back over 500 ms. Only the animation's completion
     * sets isFirstDetect and resumes detection, so no frame is processed at a half-reset zoom.
     * With showRemovedMessage, the removed message replaces the finding overlay and the finding
     * text is not faded in.
     */
    fun recalibrate(showRemovedMessage: Boolean = false) {
        setZoomEnabled(false)
        stopDetection()
        Log.w(TAG, "RECALIBRATE: detection stopped")
        camera.setAutoFocusEnabled(true)
        startTime = System.currentTimeMillis()
        cameraContainer.animateZoomAndPan(1f, 0f, 0f,
            DecelerateInterpolator(3f), 500) {
            isFirstDetect = true
            if (!showRemovedMessage) {
                findingText.animate().alpha(1f).setDuration(300)
            }
            resumeDetection()
        }
        if (showRemovedMessage) {
            showRemovedMessage()
        } else {
            isFindingOverlayVisible = true
            findingAnimation.alpha = 0f
            findingAnimation.visibility = View.VISIBLE
            findingAnimation.animate().alpha(1f).setDuration(300)
            findingText.alpha = 0f
            findingText.visibility = View.VISIBLE
        }
        // The reveal mask shrinks from the current size to zero over one second, the reverse of
        // the reveal in processFrame. Layout params are first pinned to the current size so the
        // animation starts from the actual dimensions.
        if (isImageVisible) {
            imageView.layoutParams.width = imageView.width
            imageView.layoutParams.height = imageView.height
            imageView.runAnimation(imageView.width.toFloat(), imageView.height.toFloat(), 0f, 0f, 1000, PorterDuff.Mode.SRC_IN) {
                isImageVisible = false
                Log.v(TAG, "RECALIBRATE, imageVisible: $isImageVisible")
            }
            marker.animate().alpha(0f).setDuration(333)
        }
        coloredImageView.visibility = View.GONE
    }

    /**
     * Loads the autoplaying animated WebP asset through Fresco and sizes it from a scaled 174. The
     * view stays GONE until an overlay shows it.
     */
    private fun initFindingAnimation() {
        val lastUri = Uri.parse("asset:///" + "search_mc.webp")
        val findingAnimSize = Utils.calculateMinWidthScaledValue(174)

        findingAnimation.layoutParams.width = findingAnimSize
        findingAnimation.layoutParams.height = findingAnimSize

        val lastController: DraweeController = Fresco.newDraweeControllerBuilder()
                .setUri(lastUri)
                .setAutoPlayAnimations(true)
                .build()
        (findingAnimation.layoutParams as RelativeLayout.LayoutParams).bottomMargin = Utils.calculateMinWidthScaledValue(16)
        findingAnimation.controller = lastController
        findingAnimation.visibility = View.GONE
    }

    /**
     * Same setup as initFindingAnimation, using the rotation asset.
     */
    private fun initRotateAnimation() {
        val lastUri = Uri.parse("asset:///" + "rotate_mc.webp")
        val findingAnimSize = Utils.calculateMinWidthScaledValue(174)

        rotateAnimation.layoutParams.width = findingAnimSize
        rotateAnimation.layoutParams.height = findingAnimSize

        val lastController: DraweeController = Fresco.newDraweeControllerBuilder()
                .setUri(lastUri)
                .setAutoPlayAnimations(true)
                .build()
        (rotateAnimation.layoutParams as RelativeLayout.LayoutParams).bottomMargin = Utils.calculateMinWidthScaledValue(16)
        rotateAnimation.controller = lastController
        rotateAnimation.visibility = View.GONE
    }

    /**
     * Fades the glow out but leaves its visibility VISIBLE.
     */
    fun hideBottomGlow() {
        if (bottomGlow.visibility == View.VISIBLE) {
            bottomGlow.clearAnimation()
            bottomGlow.animate().alpha(0f).setDuration(300)
        }
    }

    /**
     * A start delay of 0 replaces the 500 ms delay that the show methods leave on this view's
     * animator.
     */
    fun hideBottomText() {
        if (findingText.visibility == View.VISIBLE) {
            findingText.clearAnimation()
            findingText.animate().alpha(0f).setDuration(300).startDelay = 0
        }
    }

    /**
     * Each hide runs only when its flag says that overlay is up.
     */
    fun hideAllOverlays() {
        if (isFindingOverlayVisible) {
            hideFindingOverlay(null)
        }
        if (isRotateOverlayVisible) {
            hideRotateOverlay(null)
        }
        if (isRemovedOverLayVisible) {
            hideRemovedMessage()
        }
    }

    /**
     * Outside SLIDE mode an already visible finding overlay is not replayed; in SLIDE mode it
     * always replays. The text fades in after 500 ms while a spring lifts it from the bottom-bar
     * offset, and the search animation appears when the fade ends. A non-null specialFindingString
     * replaces the text; processFrame passes "" to show no text.
     */
    fun showFindingTextAndAnimation(specialFindingString: String? = null) {
        if (isFindingOverlayVisible && mode != ARControllerView.ARMode.SLIDE) {
            return
        }
        isFindingOverlayVisible = true
        if (mode != ARControllerView.ARMode.SLIDE) {
            bottomGlow.alpha = 0f
            bottomGlow.visibility = View.VISIBLE
            bottomGlow.setImageResource(R.drawable.edge_glow_2676e2)
            bottomGlow.animate().alpha(0.25f).setDuration(1000)
        }

        findingText.alpha = 0f
        specialFindingString?.let {
            findingText.text = specialFindingString
        } ?: let {
            findingText.text = findingString.localized()
        }

        findingText.translationY = Utils.getBottomBarHeight().toFloat()
        findingText.visibility = View.VISIBLE
        findingText.animate()
                .alpha(1f)
                .setDuration(500)
                .setStartDelay(500)
                .withStartAction {
                    // A damping ratio of 0.4 gives a visible bounce when the text settles at
                    // translation 0.
                    val trY = SpringAnimation(findingText, DynamicAnimation.TRANSLATION_Y, 0f)
                    trY.spring.dampingRatio = 0.4f
                    trY.spring.stiffness = 1000f
                    trY.start()
                }
                .withEndAction {
                    findingAnimation.animate().alpha(1f).setDuration(300)
                    findingAnimation.visibility = View.VISIBLE
                }
    }

    /**
     * Runs through main().runOnUiThread because processFrame calls it from frame processing. The
     * search animation fades out only if it is VISIBLE.
     */
    fun hideFindingOverlay(endAction: (() -> Unit)?) {
        main()?.runOnUiThread {
            isFindingOverlayVisible = false
            if (findingAnimation.visibility == View.VISIBLE) {
                findingAnimation.animate().alpha(0f).setDuration(300).withEndAction {
                    findingAnimation.visibility = View.GONE
                    endAction?.invoke()
                }
            } else {
                endAction?.invoke()
            }
            hideBottomGlow()
            hideBottomText()
        }
    }

    /**
     * Code 2 arrives on many consecutive frames. The flag keeps the overlay, and the analytics
     * event, from restarting each time.
     */
    fun showRotateTextAndAnimation() {
        main()?.runOnUiThread {
            if (isRotateOverlayVisible) {
                return@runOnUiThread
            }
            isRotateOverlayVisible = true

            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.arWrongOrientation)

            bottomGlow.alpha = 0f
            bottomGlow.visibility = View.VISIBLE
            bottomGlow.setImageResource(R.drawable.edge_glow_bf2323)
            bottomGlow.animate().alpha(0.25f).setDuration(1000)
            findingText.alpha = 0f
            findingText.text = "RotateMC".localized()
            findingText.translationY = Utils.getBottomBarHeight().toFloat()
            findingText.visibility = View.VISIBLE
            findingText.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .setStartDelay(500)
                    .withStartAction {
                        val trY = SpringAnimation(findingText, DynamicAnimation.TRANSLATION_Y, 0f)
                        trY.spring.dampingRatio = 0.4f
                        trY.spring.stiffness = 1000f
                        trY.start()
                    }
                    .withEndAction {
                        rotateAnimation.animate().alpha(1f).setDuration(300)
                        rotateAnimation.visibility = View.VISIBLE
                    }
        }
    }

    /**
     * endAction is called from the fade-out's end action. It is invoked at once when
     * rotateAnimation is not VISIBLE.
     */
    fun hideRotateOverlay(endAction: (() -> Unit)?) {
        main()?.runOnUiThread {
            isRotateOverlayVisible = false
            if (rotateAnimation.visibility == View.VISIBLE) {
                rotateAnimation.animate().alpha(0f).setDuration(300).withEndAction {
                    rotateAnimation.visibility = View.GONE
                    endAction?.invoke()
                }
            } else {
                endAction?.invoke()
            }
            hideBottomGlow()
            hideBottomText()
        }
    }

    /**
     * The flag is set before the once-only check, so later calls return early either way. After
     * AppConfig reports the message as shown, calls only set the flag and display nothing.
     */
    fun showRemovedMessage() {
        main()?.runOnUiThread {
            if (isRemovedOverLayVisible) {
                return@runOnUiThread
            }
            isRemovedOverLayVisible = true
            // the removed message is shown only once
            if (AppConfig.getWasRemovedMessageShowed()) {
                return@runOnUiThread
            }
            AppConfig.setWasRemovedMessageShowed(true)

            bottomGlow.alpha = 0f
            bottomGlow.visibility = View.VISIBLE
            bottomGlow.setImageResource(R.drawable.edge_glow_36308b)
            bottomGlow.animate().alpha(0.25f).setDuration(1000)

            findingText.alpha = 0f
            findingText.text = "RemovedMC".localized()
            findingText.translationY = Utils.getBottomBarHeight().toFloat()
            findingText.visibility = View.VISIBLE
            // Unlike the other overlays, the spring and fade start immediately, with no delay.
            val trY = SpringAnimation(findingText, DynamicAnimation.TRANSLATION_Y, 0f)
            trY.spring.dampingRatio = 0.4f
            trY.spring.stiffness = 1000f
            trY.start()
            findingText.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .setStartDelay(0)
                    .setInterpolator(AccelerateDecelerateInterpolator())
        }
    }

    fun hideRemovedMessage() {
        main()?.runOnUiThread {
            isRemovedOverLayVisible = false
            hideBottomGlow()
            hideBottomText()
        }
    }

    /**
     * Ignored in SLIDE mode or when removal is disabled. Otherwise it notifies
     * notRecognizedCallback and recalibrates with the removed message.
     */
    fun mcRemoved() {
        if (mode == ARControllerView.ARMode.SLIDE || !isCanvasRemovalEnabled) {
            return
        }
        main()?.runOnUiThread {
            notRecognizedCallback?.invoke()
            recalibrate(true)
        }
    }

    /**
     * detect returns a float array. Slot 0 is the result code; for code 0, slots 2 to 9 hold four
     * corners as x,y pairs in frame pixels, in the order top-left, top-right, bottom-right,
     * bottom-left.
     */
    fun processFrame(input: ByteArray, width: Int, height: Int, rotation: Int) {
        val res = main()!!.detect(detectorAddr, input, width, height, rotation)
        val resCode = res[0].toInt()
        Log.w(TAG, "Res Code: $resCode")
        when (resCode) {
            0 -> {
                val point = res.sliceArray(2..9)
                // Autofocus is switched off while the canvas is tracked and back on for every
                // other code except 7.
                camera.setAutoFocusEnabled(false)

                // scale the points up to the screen size
                val scaleFactor = Utils.screenHeight.toFloat() / height
                // Example: a frame height of 1080 and a screen height of 2160 give 2, so corner
                // (300, 200) becomes (600, 400). The same factor scales x, so frame and screen are
                // treated as sharing an aspect ratio.
                for (i in point.indices) {
                    point[i] = point[i] * scaleFactor
                }

                val topLeft = PointF(point[0], point[1])
                val topRight = PointF(point[2], point[3])
                val bottomRight = PointF(point[4], point[5])
                val bottomLeft = PointF(point[6], point[7])

                // Axis-aligned bounding box of the quadrilateral. imageView is placed at its
                // top-left and sized to it.
                val leftBound = Math.min(topLeft.x, bottomLeft.x)
                val rightBound = Math.max(topRight.x, bottomRight.x)
                val topBound = Math.min(topLeft.y, topRight.y)
                val bottomBound = Math.max(bottomLeft.y, bottomRight.y)
                val widthLt = rightBound - leftBound
                // A degenerate box is dropped, and the code is recorded here because this return
                // skips the final assignment.
                if (widthLt <= 0) {
                    lastResCode = resCode
                    return
                }
                val heightLt = bottomBound - topBound
                if (heightLt <= 0) {
                    lastResCode = resCode
                    return
                }

                // Load src
                val mat = imageBitmap!!
                // Create dst
                val dst = Bitmap.createBitmap(mat.width, mat.height, Bitmap.Config.ARGB_8888)

                // Source corners are listed top-left, top-right, bottom-left, bottom-right, and
                // dest follows the same order, unlike the detector's order.
                val src = floatArrayOf(0f, 0f, mat.width.toFloat(), 0f, 0f, mat.height.toFloat(), mat.width.toFloat(), mat.height.toFloat())

                // Corners relative to the bounding box. Example: top-left (600, 400) with
                // leftBound 580 and topBound 390 becomes (20, 10).
                val dest = floatArrayOf(topLeft.x - leftBound, topLeft.y - topBound, topRight.x - leftBound, topRight.y - topBound, bottomLeft.x - leftBound, bottomLeft.y - topBound, bottomRight.x - leftBound, bottomRight.y - topBound)

                val wInt = widthLt.roundToInt()
                val hInt = heightLt.roundToInt()
                val mat1 = Matrix()
                mat1.setPolyToPoly(src, 0, dest, 0, 4)
                // setScale replaces the matrix set by setPolyToPoly, so mapPoints only scales dest
                // from box size up to bitmap resolution. Example: bitmap width 1000 and box width
                // 500 double every x.
                mat1.setScale(mat.width / widthLt, mat.height / heightLt)
                mat1.mapPoints(dest)
                // Perform perspective transform
                main()!!.perspectiveTransform(mat, dst, src, dest, mat.width, mat.height)

                // Corner views are not moved during a drag, so the line the marker slides along
                // stays fixed under the finger.
                main()!!.runOnUiThread {
                    if (!isMarkerMoving) {
                        topLeftPoint.x = topLeft.x
                        topLeftPoint.y = topLeft.y
                        bottomLeftPoint.x = bottomLeft.x
                        bottomLeftPoint.y = bottomLeft.y
                        updateMarkerPosition()
                    }
                }

                val dstColored: Bitmap? = null

                // Captured before isFirstDetect is cleared, so the posted UI block still sees that
                // this frame was the first recognition.
                val isFirstRecognition = isFirstDetect
                Log.w(TAG, "UI_THREAD    isFirstRecognition $isFirstRecognition")
                if (isFirstDetect) {
                    isFirstDetect = false
                }

                main()!!.runOnUiThread {
                    imageView.x = leftBound
                    imageView.y = topBound
                    imageView.layoutParams = FrameLayout.LayoutParams(wInt, hInt)

                     hideAllOverlays()
                    Log.v(TAG, "UI THREAD: isFirstDetectForUiThread: $isFirstRecognition")
                    if (isFirstRecognition) { // first recognition
                        imageView.bitmap = Bitmap.createScaledBitmap(dst, wInt, hInt, true)
                        recognizedCallback?.invoke(System.currentTimeMillis() - startTime)
                        // Zoom makes the box fill 80 percent of the screen height, and the pan
                        // centres it. Example: screen height 2000 and hInt 500 give a zoom of 3.2.
                        val zoom = Utils.screenHeight.toFloat() / hInt * 0.8f
                        val x = Utils.screenWidth / 2 - (camera.x + leftBound + wInt / 2f) * zoom
                        val y = Utils.screenHeight / 2 - (topBound + hInt / 2f) * zoom

                            cameraContainer.animateZoomAndPan(zoom, x, y,
                                    DecelerateInterpolator(2f), 1000) { updateMarkerPosition() }
                        isImageVisible = true
                        Log.v(TAG, "DETECTION, imageVisible: $isImageVisible")
                        // After 600 ms the mask grows from zero to full size over one second and
                        // then calls revealMarker. Meanwhile alpha rises from 0 to currentOpacity.
                        imageView.postDelayed({
                            imageView.runAnimation(0f, 0f, wInt.toFloat(), hInt.toFloat(), 1000, PorterDuff.Mode.SRC_IN, revealMarker)
                            imageView.animate().alpha(currentOpacity).setDuration(1000).setInterpolator(DecelerateInterpolator())
                        }, 600)
                        if (bottomGlow.visibility == View.VISIBLE) {
                            bottomGlow.animate().alpha(0f).setDuration(300).withEndAction {
                                bottomGlow.visibility = View.GONE
                            }
                            findingText.animate().alpha(0f).setDuration(300).setStartDelay(0)
                                    .withEndAction {
                                        findingText.visibility = View.GONE
                                    }
                        }
                        imageView.alpha = 0f
                        imageView.visibility = View.VISIBLE
                    } else {
                        // Later recognitions only swap in the new warped bitmap, at source
                        // resolution.
                        imageView.setActualImageBitmap(dst)
                    }
                    if (coloredImageView.visibility == View.VISIBLE) {
                        coloredImageView.x = leftBound
                        coloredImageView.y = topBound
                        if (dstColored != null) {
                            coloredImageView.setImageBitmap(dstColored)
                        }
                    }
                }
            }
            1 -> { // canvas removed
                camera.setAutoFocusEnabled(true)
                if (lastResCode != 1) { // react only when the previous frame wasn't a removal
                    if (isRotateOverlayVisible) {
                        // If the rotate overlay is up, removal handling waits for its fade-out,
                        // then shows the finding overlay with empty text.
                        hideRotateOverlay {
                            mcRemoved()
                            main()!!.runOnUiThread {
                                showFindingTextAndAnimation("")
                            }
                        }
                    } else {
                        mcRemoved()
                    }
                }
            }
            2 -> { // wrong orientation
                camera.setAutoFocusEnabled(true)
                if (isFindingOverlayVisible) {
                    hideFindingOverlay {
                        showRotateTextAndAnimation()
                    }
                } else {
                    // The removed message gives way to the rotate overlay.
                    if (isRemovedOverLayVisible) {
                        hideRemovedMessage()
                    }
                    showRotateTextAndAnimation()
                }
            }
            7 -> {
                // Hides the rotate overlay, and autofocus stays off as in the tracked case.
                if (isRotateOverlayVisible) {
                    hideRotateOverlay(null)
                }
                camera.setAutoFocusEnabled(false)
            }
            else -> {
                camera.setAutoFocusEnabled(true)
                if (isFirstDetect) { // first recognition
                    // 16 sec for the first time then 40 sec for each next time
                    if (!isTroubleshootingMessageVisible && (System.currentTimeMillis() - startTime > 16000 && !AppConfig.wasTroubleshootingShowed() || System.currentTimeMillis() - startTime > 40000)) {
                        // Example: 20 s without recognition, before any troubleshooting message,
                        // shows it. After that it needs 40 s from startTime. The flag is set
                        // before posting so following frames do not queue another dialog.
                        isTroubleshootingMessageVisible = true
                        AppConfig.setWasTroubleshootingShowed(true)
                        main()!!.runOnUiThread { showTroubleshootingMessage() }
                    }
                }
            }
        }
        // Recorded for every code, except the degenerate-box returns, which record it themselves.
        lastResCode = resCode
    }

    /**
     * Nullable so onDetachedFromWindow can drop the lambda and the view it captures.
     */
    var revealMarker: (() -> Unit)? = {
        marker.animate().alpha(1f).setDuration(333)
    }

    /**
     * Places the marker at the point interpolated by currentOpacity between the top-left (1) and
     * bottom-left (0) window positions, and refreshes the line and range used for dragging.
     * Example: corners (100, 200) and (120, 600) with opacity 0.75 give (105, 300), with markerB
     * 0.05 and markerC 90, since 0.05 * 300 + 90 = 105.
     */
    fun updateMarkerPosition() {
        val loc1 = IntArray(2)
        topLeftPoint.getCorrectLocationInWindow(loc1)
        val loc2 = IntArray(2)
        bottomLeftPoint.getCorrectLocationInWindow(loc2)
        val top1x: Float = loc1[0].toFloat()
        val top1y: Float = loc1[1].toFloat()
        val top2x: Float = loc2[0].toFloat()
        val top2y: Float = loc2[1].toFloat()
        // The marker's right edge and vertical centre sit on the interpolated point.
        val x = currentOpacity * top1x + (1 - currentOpacity) * top2x - marker.width
        val y = currentOpacity * top1y + (1 - currentOpacity) * top2y - marker.height / 2f
        markerMinY = Math.min(top1y, top2y)
        markerMaxY = Math.max(top1y, top2y)
        currentMarkerMaxDistance = Math.sqrt(Math.pow((top1x - top2x).toDouble(), 2.0).toFloat() +
                Math.pow((top1y - top2y).toDouble(), 2.0).toFloat().toDouble()).toFloat()
        markerStartPoint = PointF(top1x, top1y)
        markerC = (top2x * top1y - top1x * top2y) / (top1y - top2y)
        markerB = (top1x - top2x) / (top1y - top2y)
        marker.x = x
        marker.y = y
    }

    /**
     * Releases the camera and drops callbacks and listeners, so none run after detach. Bitmaps are
     * recycled only in SLIDE mode; in other modes they are left as they are.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        camera.destroy()
        revealMarker = null
        frameProcessor = null
        recognizedCallback = null
        notRecognizedCallback = null
        transparencyMarkerPointerUp = null
        cameraContainer.layoutMovedOrZoomed = (null)
        cameraContainer.clickListener = (null)
        marker.setOnTouchListener(null)
        if (mode == ARControllerView.ARMode.SLIDE) {
            imageBitmap?.recycle()
            imageColoredBitmap?.recycle()
            imageBitmap = null
            imageColoredBitmap = null
        }
    }


}
