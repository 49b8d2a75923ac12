/*
 * Runs the AR placement overlay: it moves a cube view from its deck onto this screen, attaches a
 * landscape AR camera view, opens with a circular reveal, and on close plays the motion in reverse
 * and returns the cube to its deck. The mode decides the flow: SLIDE sends button and back presses
 * to buttonCallback and never opens the reveal, while DEFAULT and REDO attach the camera and wire
 * up the menu switches. In DEFAULT, Done calls markCube, then assignCube picks the next cube, and
 * closingAnimation reports that cube through animationEndCallback before closedCallback fires.
 * cubeView, activity, mode, isPaper and findingString must be set before init, because
 * attachCamera copies them into the camera view. Recognition callbacks from the camera show and
 * hide the Done and recalibrate buttons.
 */
package com.solroro.canvas.View.Layout

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.solroro.canvas.R
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.DataModels.ProjectDataModel
import com.solroro.canvas.Model.DataModels.SingleCubeDataModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ARControllerView : BaseViewMain {
    companion object {
        val TAG = "AR_VIEW"
    }
    enum class ARMode{
        DEFAULT, REDO, SLIDE
    }

    /**
     * Loaded from AppConfig in initUI and replaced with the server's copy in markCube;
     * getCubeByIndex, checkAllCubesReady and assignCube all read it.
     */
    var currentProject: Project? = null

    var cubeView: CubeView? = null
    var activity:AppCompatActivity? = null
    /**
     * The cube's window position after it moves into cubeContainer; both circular reveals centre
     * on it, and the closing animation moves the cube back toward it.
     */
    var initCubeX = 0.0f
    var initCubeY = 0.0f
    /**
     * The cube's x and y inside its original parent, put back as translation when the cube returns
     * there.
     */
    var deckCubeX = 0.0f
    var deckCubeY = 0.0f

    /**
     * The cube's original parent; the cast in placeCubeView means it must be a RelativeLayout.
     */
    var initParent:RelativeLayout?=null
    /**
     * Set by the refresh button, it makes recognition events log as a recalibrate rather than an
     * auto search.
     */
    var isRecalibrateMode = false

    var mLifecycleOwner: LifecycleOwner? = null
    lateinit var rootLt: RelativeLayout
    lateinit var backgroundView: View
    lateinit var nextButton: NextButton
    lateinit var cubeContainer: RelativeLayout
    lateinit var bottomBar: RelativeLayout
    lateinit var btnRefresh: SimpleDraweeView
    lateinit var btnRefreshContainer: View
    /**
     * Copied into the camera view only in attachCamera, so a later change does not reach a camera
     * that is already attached.
     */
    var findingString = "PlaceNewMC"

    var isPaper = false
    /**
     * Copied into the camera view in attachCamera and checked by init, the Done button,
     * backPressed and closingAnimation.
     */
    var mode: ARMode = ARMode.SLIDE

    var cameraView: ARCameraViewLandscape? = null
    /**
     * Searched by getCubeViewByIndex; this class never adds to it, so the owner has to fill it.
     */
    var cubesViewArr = ArrayList<CubeView>()

    var animationEndCallback: ((isSuccess: Boolean, cube: Project.Cube?) -> Unit)? = null
    var closedCallback: (() -> Unit)? = null
    var buttonCallback: ((isNext: Boolean) -> Unit)? = null

    /**
     * Makes closingAnimation run only once, even if both back and Done trigger it.
     */
    var isClosing = false

    /**
     * Ignores repeat Done taps; it is cleared when markCube or assignCube fails, and in
     * resumePreview and setBitmapAndReset.
     */
    var nextButtonClicked = false

    constructor(context: Context) : super(context) {
        initUI()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initUI()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initUI()
    }



    /**
     * Called by every constructor. It inflates the layout, binds the views, moves both buttons off
     * screen and keeps rootLt invisible until init shows it.
     */
    fun initUI() {
        inflate(context, R.layout.view_ar, this)

        currentProject = AppConfig.getCurrentProject()

        rootLt = findViewById(R.id.root_lt)
        backgroundView = findViewById(R.id.background)
        nextButton = findViewById(R.id.next_button)
        cubeContainer = findViewById(R.id.cube_container)
        bottomBar = findViewById<RelativeLayout>(R.id.bottombar)
        btnRefresh = findViewById(R.id.btn_refresh)
        btnRefreshContainer = findViewById(R.id.btn_refresh_container)



        bottomBar.layoutParams.height = Utils.getBottomBarHeight()

        nextButton.setText("Done".localized().toString().uppercase())

        // Recalibrate logs the tap, starts the spinner animation, slides the Done button down out
        // of sight and asks the camera to search again; the next recognized callback brings the
        // button back.
        btnRefreshContainer.setOnClickListener {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.recalibrateTapped,
                    HashMap<AnalyticsTypes.Parameter, Any>().apply {
                        put(AnalyticsTypes.Parameter.cubeID, cubeView?.index ?: "")
                    })
            isRecalibrateMode = true
            (btnRefresh.controller?.animatable as? Animatable)?.start()
            nextButton.animate().alpha(0f).setDuration(300).translationY(nextButton.height.toFloat()).withEndAction {
                nextButton.visibility = View.GONE
            }
            cameraView?.recalibrate()
        }

        // The refresh button waits off to the left until the first recognition.
        btnRefreshContainer.alpha = 0f
        btnRefreshContainer.translationX = -1000f

        setupRecalibrateAnimation()

        // The Done button stays below the screen until the first recognition moves it back into
        // place.
        nextButton.translationY = 1000f

        nextButton.setOnClickListener {
            if (!nextButtonClicked) {
                nextButtonClicked = true
                if (mode != ARMode.SLIDE) {
                    AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.arDoneTapped, hashMapOf(
                            AnalyticsTypes.Parameter.cubeID to (cubeView?.index ?: "")
                    ))
                }
                when (mode) {

                    ARMode.REDO -> {
                        closingAnimation(false)
                    }
                    ARMode.DEFAULT -> {
                        // Needs a non-null cubeView. The screen closes only after the server
                        // update and assignCube both succeed; otherwise the tap is re-armed.
                        markCube(cubeView!!.index, "New", 2)
                    }
                    ARMode.SLIDE ->{
                        buttonCallback?.invoke(true)
                    }
                }
            }
        }


        rootLt.visibility = View.INVISIBLE

    }

    fun updateCameraPreviewFixedSize() {
        cameraView?.updateCameraPreviewFixedSize()
    }

    /**
     * DEFAULT and REDO close without marking the cube, so animationEndCallback gets isFinished
     * false; SLIDE hands the decision to buttonCallback.
     */
    fun backPressed() {
        if (mode != ARMode.SLIDE) {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.arBack, hashMapOf(
                    AnalyticsTypes.Parameter.cubeID to (cubeView?.index ?: "")
            ))
        }
        when (mode){
            ARMode.DEFAULT -> {
                closingAnimation(false)
            }
            ARMode.REDO -> {
                closingAnimation(false)
            }
            ARMode.SLIDE ->{
                cameraView?.isShowing = false
                buttonCallback?.invoke(false)
            }
        }

    }

    var isZoomEnabled: Boolean = true
        set(isEnabled) {
            field = isEnabled
            cameraView?.setZoomEnabled(isEnabled)
        }

    /**
     * Lets the first recognition reposition the buttons from their measured sizes.
     */
    var isFirstRecognition = true

    /**
     * Each menu switch listener logs the new state, saves it to AppConfig and applies it to the
     * live camera; all three are cleared in onDetachedFromWindow.
     */
    var contRecognitionListener: ((Boolean) -> Unit)? = {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.arSettingsChanged, hashMapOf(
                AnalyticsTypes.Parameter._name to AnalyticsTypes.Value.contRecognition,
                AnalyticsTypes.Parameter.new_state to getSwitchStateValue(it)
        ))
        cameraView?.isContRecognitionEnabled = it
        AppConfig.setIsContRecognitionEnabled(it)
    }

    var orientationChangeListener: ((Boolean) -> Unit)? = {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.arSettingsChanged, hashMapOf(
                AnalyticsTypes.Parameter._name to AnalyticsTypes.Value.logoOrientation,
                AnalyticsTypes.Parameter.new_state to getSwitchStateValue(it)
        ))
        AppConfig.setIsLogoOrientationEnabled(it)
        val cameraView = cameraView
        if (cameraView != null && cameraView.detectorAddr != 0L) {
            main()!!.setErrorOnWrongOrientation(cameraView.detectorAddr, AppConfig.getIsLogoOrientationEnabled())
        }
    }

    var mcRemovalListener: ((Boolean) -> Unit)? = {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.arSettingsChanged, hashMapOf(
                AnalyticsTypes.Parameter._name to AnalyticsTypes.Value.canvasRemoval,
                AnalyticsTypes.Parameter.new_state to getSwitchStateValue(it)
        ))
        AppConfig.setIsMCRemovalEnabled(it)
        cameraView?.isCanvasRemovalEnabled = it
    }

    fun getSwitchStateValue(value: Boolean) : AnalyticsTypes.Value {
        return if (value) {
            AnalyticsTypes.Value.on
        } else {
            AnalyticsTypes.Value.off
        }
    }

    /**
     * Sets the lifecycle owner that attachCamera needs, so it has to run before the camera is
     * attached. SLIDE shows the overlay at once with the button hidden and labelled NEXT; the
     * other modes block touches, attach the camera and prepare the AR menu.
     */
    fun init(lifecycleOwner: LifecycleOwner) {
        mLifecycleOwner = lifecycleOwner
        cubeView?.isOnArScreen = true
        if(mode == ARMode.SLIDE) {
            nextButton.visibility = View.GONE
            rootLt.visibility = View.VISIBLE
            nextButton.setText("NEXT".localized().toString().uppercase())
        } else {
            setIsHandleTouches(true)
            attachCamera()
            main()!!.prepareArMenu()
            main()!!.setARMenuSwitchersListeners(contRecognitionListener, orientationChangeListener, mcRemovalListener)
            main()!!.setARMenuSwitchersEnabled(AppConfig.getIsContRecognitionEnabled(), AppConfig.getIsLogoOrientationEnabled(), AppConfig.getIsMCRemovalEnabled())
            // Posted so that the cube's window position is read on a later pass of the message
            // loop, after the views have been laid out.
            rootLt.post {
                placeCubeView()

                rootLt.visibility = View.VISIBLE

                // Reveal the AR screen from the centre of the cube
                val x = Math.round(initCubeX + cubeView!!.actualWidth / 2)
                val y = Math.round(initCubeY + cubeView!!.actualWidth / 2)

                val anim = ViewAnimationUtils.createCircularReveal(
                        rootLt, x, y, 0f,
                        Math.hypot(Utils.getScreenWidth() / 2.0, Utils.getScreenHeight() / 2.0).toFloat()
                ).setDuration(1000)
                anim.start()
            }
        }
    }

    fun setImageOpacity(opacity: Float) {
        cameraView?.currentOpacity = opacity
    }

    /**
     * A clickable background takes the touches, so they do not pass through to the views behind
     * the overlay.
     */
    fun setIsHandleTouches(isHandle:Boolean){
        backgroundView.isClickable = isHandle
        backgroundView.isFocusable = isHandle
    }

    fun resumePreview() {
        nextButtonClicked = false
        cameraView?.resumePreview()
    }

    fun resumeDetection() {
        cameraView?.resumeDetection()
    }

    fun pauseCamera() {
        cameraView?.pause()
    }

    /**
     * A null bitmap keeps the current image, but the camera is still reset. Both buttons hide and
     * Done is re-armed until the next recognition.
     */
    fun setBitmapAndReset(bitmap: Bitmap?) {
        if (bitmap != null) {
            cameraView?.imageBitmap = bitmap
        }
        cameraView?.reset()
        btnRefreshContainer.visibility = View.GONE
        nextButton.visibility = View.GONE
        nextButtonClicked = false
    }

    /**
     * Returns early when a camera view is already in the layout, so calling init again does not
     * add a second one. mLifecycleOwner must already be set by init.
     */
    fun attachCamera(){
        if(cameraView?.parent != null){
            return
        }
        cameraView = ARCameraViewLandscape(context)
        cameraView?.id = R.id.ar_camera_view_landscape
        cameraView?.activity = activity
        cameraView?.mode = mode
        cameraView?.isPaper = isPaper
        cameraView?.findingString = findingString
        cameraView?.init(mLifecycleOwner!!)
        cameraView?.imageBitmap = cubeView?.bitmap
        // Falls back to a blank 100×100 bitmap when the cube has none, so the camera always has an
        // image.
        if(cameraView?.imageBitmap == null){
            cameraView?.imageBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        }
        cameraView?.imageColoredBitmap = cubeView?.coloredBitmap
        cameraView?.transparencyMarkerPointerUp = {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.arChangeTransparency, hashMapOf(
                    AnalyticsTypes.Parameter.cubeID to (cubeView?.index ?: ""),
                    AnalyticsTypes.Parameter.outlineAlpha to (cameraView?.currentOpacity ?: 0f)
            ))
        }

        // Logs the time to recognition and whether recalibrate or auto search triggered it. It
        // then slides both buttons into view, shows the cube's colored image and stops the
        // spinner.
        cameraView?.recognizedCallback = { recognitionTime: Long ->
            val value = if (isRecalibrateMode) {
                AnalyticsTypes.Value.recalibrate
            } else {
                AnalyticsTypes.Value.auto
            }
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.mcRecognized, hashMapOf(
                    AnalyticsTypes.Parameter.cubeID to (cubeView?.index ?: ""),
                    AnalyticsTypes.Parameter.searchTrigger to value,
                    AnalyticsTypes.Parameter.timeToRecognize to recognitionTime
            ))

            if (isFirstRecognition) {
                isFirstRecognition = false
                nextButton.alpha = 0f
                nextButton.translationY = nextButton.height.toFloat()
                btnRefreshContainer.alpha = 0f
                btnRefreshContainer.translationX = -btnRefreshContainer.width.toFloat()
            }
            nextButton.visibility = View.VISIBLE
            btnRefreshContainer.visibility = View.VISIBLE
            nextButton.clearAnimation()
            nextButton.animate().alpha(1f).translationY(0f).setDuration(500)
            cubeView?.showColoredImage()
            (btnRefresh.controller?.animatable as? Animatable)?.stop()
            btnRefreshContainer.clearAnimation()
            btnRefreshContainer.animate().alpha(1f).translationX(0f).setDuration(500)
        }
        // Losing recognition hides only the refresh button; the Done button stays where it is.
        cameraView?.notRecognizedCallback = {
            btnRefreshContainer.clearAnimation()
            btnRefreshContainer.animate().alpha(0f).translationX(-btnRefreshContainer.width.toFloat()).setDuration(500)
        }

        if(cameraView != null){
            findViewById<FrameLayout>(R.id.camera_container).addView(cameraView)
            // SLIDE always turns off the wrong-orientation error; the other modes use the saved
            // setting.
            if(cameraView!!.detectorAddr != 0L) {
                if(mode != ARMode.SLIDE)
                    main()!!.setErrorOnWrongOrientation(cameraView!!.detectorAddr, AppConfig.getIsLogoOrientationEnabled())
                else
                    main()!!.setErrorOnWrongOrientation(cameraView!!.detectorAddr, false)
            }
        }


    }

    /**
     * The animated asset does not play on its own, so the spinner moves only between a recalibrate
     * tap and the next recognition.
     */
    fun setupRecalibrateAnimation() {
        val uri = Uri.parse("asset:///refresh_anim.webp")
        val controllerBuilder = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(false)
                .build()
        btnRefresh.controller = controllerBuilder
    }

    /**
     * Moves the cube from its deck parent into cubeContainer at the same on-screen spot. It reads
     * the window position before removing the view and saves the deck coordinates for the return.
     * Then it animates translation to 0 horizontally and 42dp down.
     */
    fun placeCubeView() {
        if (cubeView != null) {
            initParent = cubeView!!.parent as RelativeLayout
            val cubePosition = IntArray(2)
            cubeView!!.getLocationInWindow(cubePosition)

            deckCubeX = cubeView!!.x
            deckCubeY = cubeView!!.y

            initParent!!.removeView(cubeView)

            cubeView!!.x = cubePosition[0].toFloat()
            cubeView!!.y = cubePosition[1].toFloat()

            cubeContainer.addView(cubeView)

            initCubeX = cubeView!!.x
            initCubeY = cubeView!!.y

            cubeView!!.animate().translationX(0f).translationY(Utils.dpTopx(42f).toFloat()).setDuration(1000)
        }
    }

    /**
     * Does nothing if a close is already running. It saves the last opacity and stops detection.
     * In SLIDE nothing animates and neither callback fires.
     */
    fun closingAnimation(isFinished: Boolean, cube: Project.Cube? = null) {
        if (isClosing) {
            return
        }

        main()!!.prepareMainMenu()

        cameraView?.let { AppConfig.setLastAROpacity(it.currentOpacity) }
        cameraView?.stopDetection()
        Log.v("closing_tag", "closing")

        isClosing = true

        if(mode != ARMode.SLIDE) {
            val x = Math.round(initCubeX + cubeView!!.actualWidth / 2)
            val y = Math.round(initCubeY + cubeView!!.actualWidth / 2)

            // The reveal in reverse: from half the screen diagonal down to 0 at the cube's centre,
            // after which the overlay goes invisible.
            val anim = ViewAnimationUtils.createCircularReveal(
                    rootLt, x, y,
                    Math.hypot(Utils.getScreenWidth() / 2.0, Utils.getScreenHeight() / 2.0).toFloat(),
                    0f
            ).setDuration(1000)
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    rootLt.visibility = View.INVISIBLE
                }
            })
            anim.start()

            cubeView?.let {
                it.stopAnimations()

                it.visibility = View.VISIBLE
                // The cube fades in, drops its colored image, moves back, and only then returns to
                // initParent with its deck coordinates as translation.
                it.animate().alpha(1f).setDuration(500).withEndAction {

                    it.hideColoredImage()

                    it.animate().translationX(initCubeX).translationY(initCubeY).setDuration(1000).withEndAction {
                        cubeContainer.removeView(cubeView)
                        cubeView?.translationX = deckCubeX
                        cubeView?.translationY = deckCubeY
                        initParent?.addView(cubeView)
                        cubeView?.isOnArScreen = false
                        // animationEndCallback runs before the camera is removed, and
                        // closedCallback runs last.
                        animationEndCallback?.invoke(isFinished, cube)

                        findViewById<FrameLayout>(R.id.camera_container).removeAllViews()
                        // Clearing cameraView lets the next attachCamera build a fresh camera.
                        cameraView = null

                        closedCallback?.invoke()
                    }
                }
            }

        }

    }

    /**
     * Drops the switch listeners and click handlers, so detached views no longer act on the menu
     * or the server.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        contRecognitionListener = null
        mcRemovalListener = null
        orientationChangeListener = null
        main()?.unregisterSwitcherListeners()
        nextButton.setOnClickListener(null)
        btnRefreshContainer.setOnClickListener(null)
    }

    /**
     * A linear scan that keeps the last match. It returns null when there is no project or no cube
     * has that index.
     */
    fun getCubeByIndex(index: Int) : Project.Cube? {
        val project = currentProject ?: return null
        var cube: Project.Cube? = null
        for (it in project.cubes) {
            if (it.index == index) {
                cube = it
            }
        }
        return cube
    }

    fun getCubeViewByIndex(index: Int) : CubeView? {
        var cubeView: CubeView? = null
        for (it in cubesViewArr) {
            if (it.index == index) {
                cubeView = it
            }
        }
        return cubeView
    }

    /**
     * Does nothing when no cube has that index. It sends a status and mode update and shows
     * loading. Only a non-null project from the response replaces currentProject, is saved and has
     * assignCube called; a success closes with the assigned cube, and any failure re-arms Done.
     */
    fun markCube(index:Int, status: String,  mode: Int,) {

        val cube = getCubeByIndex(index)

        if (cube != null) {

            val project = currentProject ?: return

            val jo = JsonObject()
            jo.addProperty("status",status)
            jo.addProperty("mode", mode)

            main()!!.showLoading()
            API.instance().updateCubeInProject(
                    project.id,
                    cube.index, jo
            ).enqueue(object : Callback<ProjectDataModel> {
                override fun onResponse(
                        call: Call<ProjectDataModel>,
                        response: Response<ProjectDataModel>
                ) {
                    val newProject = response.body()?.project
                    if (newProject != null) {
                        this@ARControllerView.currentProject = newProject
                    }

                    // A null body keeps the current project, re-arms Done and hides loading.
                    if(newProject != null) {
                        AppConfig.setCurrentProject(currentProject!!)

                        assignCube { isSuccess, cube ->
                            main()!!.hideLoading()
                            if (isSuccess && cube != null) {
                                closingAnimation(true, cube)
                            } else {
                                nextButtonClicked = false
                            }
                        }

                    } else {
                        nextButtonClicked = false
                        main()!!.hideLoading()
                    }
                }
                override fun onFailure(call: Call<ProjectDataModel>, t: Throwable) {
                    t.printStackTrace()
                    nextButtonClicked = false
                    main()!!.hideLoading()
                }
            })

        }

    }

    /**
     * True unless some cube has mode 1, so it is also true for a null project or an empty cube
     * list. For example, cube modes [2, 2, 1] give false.
     */
    fun checkAllCubesReady() : Boolean {
        var res = true
        if (currentProject != null) {
            for (it in currentProject!!.cubes) {
                if (it.mode == 1) {
                    res = false
                    break
                }
            }
        }
        return res
    }

    /**
     * When every cube is ready, it returns the project's first cube without a network call.
     * Otherwise the server picks a cube. If that cube's view has an outline, it is returned; if
     * not, the cube is marked New with mode 2 through markCube, which calls assignCube again and
     * closes from there instead of through this callback.
     */
    fun assignCube(callback: (isSuccess: Boolean, cube:Project.Cube?) -> Unit) {
        if (checkAllCubesReady()) {
            callback(true, currentProject?.cubes?.get(0))
        } else {
            if (currentProject != null) {
                API.instance().assignCube(
                    currentProject!!.id
                ).enqueue(object : Callback<SingleCubeDataModel> {
                    override fun onResponse(call: Call<SingleCubeDataModel>, response: Response<SingleCubeDataModel>) {

                        if (response.body() != null) {
                            val cube = response.body()?.cube
                            if (cube != null) {
                                val cubeView = getCubeViewByIndex(cube.index)
                                if (cubeView != null) {
                                    if (cubeView.hasOutline) {
                                        callback(true, cube)
                                    } else {
                                        markCube(cube.index, "New", 2)
                                    }
                                } else {
                                    callback(false, null)
                                }
                            } else {
                                callback(false, null)
                            }

                        } else {

                            // A missing body is a failure, so the caller re-arms Done and hides
                            // loading.
                            callback(false, null)
                        }

                    }

                    override fun onFailure(call: Call<SingleCubeDataModel>, t: Throwable) {
                        t.printStackTrace()
                        callback(false, null)
                    }
                })
            }
        }
    }

}
