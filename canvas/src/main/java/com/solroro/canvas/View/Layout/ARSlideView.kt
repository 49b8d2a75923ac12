/*
 * Runs one AR drawing slide: it loads the slide's outline image, and once the slide is both in
 * position and has its outline, it fades out a cover and adds a camera view that overlays the
 * outline on the live picture. Recognition and zoom callbacks from that camera drive the side
 * controls (transparency bar and recalibrate button); these slide in, and a handler timer slides
 * them out again. Calls arrive in the order attached, setOnPosition, detached. Either of the first
 * two may come first, because checkOutlineAndPosition acts only when both the position flag and
 * the outline are set. Done stops any recording, saves the video and advances, then marks the
 * project complete if the drawing lasted long enough.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.solroro.canvas.R
import com.solroro.canvas.Model.DataModels.ProjectDataModel
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Model.SavedVideosModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Utils
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.File
import kotlin.math.roundToInt
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A SlideView whose lifecycle hooks are overridden below; detached releases everything the other
 * hooks create, so that the same instance can be attached again.
 */
class ARSlideView :SlideView {
    class ViewHolder(v: SlideView) : SlideView.SlideViewHolder(v){

    }

    /**
     * Set by setOnPosition and cleared by detached; this is one of the two conditions
     * checkOutlineAndPosition waits for.
     */
    var isOnPosition: Boolean = false
    /**
     * Decoded outline that this view owns; detached recycles it, so the camera is always given its
     * own copy rather than this bitmap.
     */
    var curOutline: Bitmap? = null
    private lateinit var cameraContainer:FrameLayout
    private lateinit var arCover:ImageView
    /**
     * Guard that makes attachCamera run once per attach cycle; detached resets it.
     */
    var isCameraAttached = false
     /**
      * Exists only between attachCamera and detached, so every use goes through a null-safe call.
      */
     var cameraView: ARCameraViewPortrait? = null
    /**
     * Becomes true only when the show animation ends, and false when the hide animation ends or a
     * later recognition forces the controls back in.
     */
    var isControlsVisible = false
    lateinit var bottomGradient:View
    lateinit var bottomHint: TextView
    private lateinit var btnDone: TextView
    lateinit var btnRefresh: SimpleDraweeView
    lateinit var btnRefreshContainer: View
    lateinit var transparencyBar: com.solroro.canvas.View.CommonView.VerticalSeekBar
    lateinit var helpAnimationView: HelpAnimationView
    lateinit var btnDoneContainer:View
    /**
     * Handed to the camera view when it is built, so it must be assigned before the cover fade
     * finishes.
     */
    var activity: AppCompatActivity? = null
    /**
     * Only the lifecycle constructor sets this; without it attachCamera returns early and no
     * camera is ever shown.
     */
    private var mLifeCycleOwner: LifecycleOwner? = null

    var uiThreadHandler = Handler(Looper.getMainLooper())
    private var attachGeneration = 0
    /**
     * Holds only the pending auto-hide, so removeCallbacksAndMessages(null) cancels exactly that
     * timer; a Handler built with no looper uses the constructing thread's looper.
     */
    var controlsHandler: Handler = Handler()
    /**
     * Holds the 3 second fallback armed by recalibrate, which recognizedCallback cancels.
     */
    var notRecognizedHandler: Handler = Handler()
    /**
     * Kept false while resetUI sets the bar's progress from saved values, so the seekbar listener
     * does not push that value to the camera.
     */
    var shouldUpdateCameraViewTransparency = true
    /**
     * Epoch milliseconds of the first recognition; 0 means no drawing has been recognised yet.
     */
    var drawStartTime: Long = 0

    /**
     * Seconds of drawing required before a project counts as complete; the config value
     * "ar/minDuration" can replace it.
     */
    var minDrawTimeToComplete = 60


    companion object {
        val TAG = "ArSlideView"
    }

    /**
     * Stops ancestors from intercepting the gesture, and always returns true, so this view keeps
     * receiving the rest of the touch stream.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        parent.requestDisallowInterceptTouchEvent(true)
        super.onTouchEvent(event)

        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        parent.requestDisallowInterceptTouchEvent(true)
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * The only constructor that supplies a lifecycle owner, which attachCamera needs.
     */
    constructor(context: Context, lifecycleOwner: LifecycleOwner):this(context,null) {
        mLifeCycleOwner = lifecycleOwner
    }
    constructor(context: Context):this(context,null) { }
    constructor(context: Context, attrs: AttributeSet?):this(context,attrs,0){ }
    /**
     * Inflates the layout, binds the views, puts them in their starting state and wires the
     * listeners; every other constructor ends up here.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int):super(context,attrs,defStyleAttr) {
        View.inflate(context, R.layout.view_slide_ar, this)

        cameraContainer = findViewById(R.id.camera_container)
        arCover = findViewById(R.id.ar_cover)
        bottomGradient = findViewById(R.id.bottom_gradient)
        bottomHint = findViewById(R.id.bottom_hint)
        btnDone = findViewById(R.id.btn_done)
        btnRefresh = findViewById(R.id.btn_refresh)
        btnRefreshContainer = findViewById(R.id.btn_refresh_container)
        transparencyBar = findViewById(R.id.transparency_bar)
        helpAnimationView = findViewById(R.id.help_animation_view)
        btnDoneContainer = findViewById(R.id.btn_done_container)

        resetUI()

        try {
            // A missing value keeps the default, and a non-numeric one throws inside toInt, which
            // the catch absorbs, so the default of 60 stays.
            val newDrawTime = AppConfig.getStringByPath("ar/minDuration")?.toInt()
            minDrawTimeToComplete = newDrawTime ?: minDrawTimeToComplete
        }catch (ex: Exception){
            /* do nothing, we already have a default value*/
        }

        // Recalibration cancels any pending auto-hide, arms the 3 second not-recognised fallback
        // and starts spinning the icon; the next recognition cancels that fallback and stops the
        // spin.
        btnRefreshContainer.setOnClickListener {
            controlsHandler.removeCallbacksAndMessages(null)

            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.recalibrateTapped)

            notRecognizedHandler.postDelayed(frameNotRecognizedAction, 3000)
            btnRefresh.controller?.animatable?.start()
            cameraView?.recalibrate()
        }

        transparencyBar.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, i: Int, fromUser: Boolean) {
                // Maps percent to opacity, for example 40 to 0.4, and cancels the auto-hide while
                // the value changes. Changes marked fromUser and changes made while the flag is
                // false are not forwarded.
                if (shouldUpdateCameraViewTransparency && !fromUser) {
                    cameraView?.setOpacity(i / 100.0f)
                    controlsHandler.removeCallbacksAndMessages(null)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            // On release, stores the camera's current opacity as the last used value and restarts
            // the 8 second auto-hide.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Log.v(TAG, "transparency bar release listener called")
                cameraView?.apply {
                    AppConfig.setLastAROpacity(currentOpacity)
                }

                scheduleHideControls()
            }
        })

        bottomHint.text = "AREnsureFrameVisible".localized()
        btnDone.text = "Done".localized()
        btnDoneContainer.setOnClickListener { swipeForwardRequested() }

    }



    /**
     * Autoplay is off so the refresh animation plays only when recalibrate starts it.
     */
    fun initRefreshAnim(){
        val animUri = Uri.parse("asset:///refresh_anim.webp")
        val controller = Fresco.newDraweeControllerBuilder()
                .setUri(animUri)
                .setAutoPlayAnimations(false)
                .build()
        btnRefresh.controller = controller
    }

    /**
     * Returns the slide to its state before recognition: side controls 50dp off the left edge,
     * Done button transparent and 50dp lower, hint hidden, cover opaque, and both first-time flags
     * raised.
     */
    fun resetUI() {
        initRefreshAnim()
        val initialTranslation = -Utils.dpTopx(50f).toFloat()

        slideViewerFragment?.hideSkipBackButton(true)
        slideViewerFragment?.hideSkipForwardButton(true)
        transparencyBar.translationX = initialTranslation
        btnRefreshContainer.translationX = initialTranslation
        isFirstRecognition = true
        isFirstZoomIn = true
        isControlsVisible = false
        btnDoneContainer.apply {
            clearAnimation()
            alpha = 0f
            translationY = Utils.dpTopx(50f).toFloat()
        }
        bottomHint.alpha = 0f
        arCover.apply {
            clearAnimation()
            alpha = 1f
        }

        val lastOpacity = AppConfig.getLastArOpacity()

        shouldUpdateCameraViewTransparency = false
        // -1 means no opacity has been saved, so the camera's default is used; a saved 0.35
        // becomes progress 35.
        if(lastOpacity != -1f)
            transparencyBar.progress = (lastOpacity * 100).roundToInt()
        else
            transparencyBar.progress = (ARCameraViewPortrait.imageOpacity * 100).roundToInt()

        // Refresh the seekbar thumb once the new progress has been laid out
        transparencyBar.post { transparencyBar.updateThumb() }

        shouldUpdateCameraViewTransparency = true

    }


    /**
     * Runs only with a lifecycle owner and only once per attach, adds the camera and wires its
     * callbacks. The outline is copied as a mutable bitmap so it survives curOutline being
     * recycled in detached.
     */
    fun attachCamera(outline: Bitmap) {
        if ( null == mLifeCycleOwner ){
            return
        }
        if (isCameraAttached) return
        isCameraAttached = true
        Log.v(TAG, "attach camera")
        cameraView = ARCameraViewPortrait(context).apply {
            id = R.id.ar_camera_view_portrait
            activity = (this@ARSlideView.activity)
            init(mLifeCycleOwner!!)
            outlineBitmap = (outline.copy(outline.config, true))
            recognizedCallback = (this@ARSlideView.recognizedCallback)
            zoomedInAfterRecognizeCallback = (this@ARSlideView.cameraZoomedInCallback)
            cameraLtClickCallback = {
                // Before the first recognition, taps on the camera are ignored. After it, a
                // running help animation is hidden first and the controls then slide in.
                if (!this@ARSlideView.isFirstRecognition) {
                    if (helpAnimationView.isAnimationInRunning) {
                        helpAnimationView.forceHide {
                            showControls()
                        }
                    } else {
                        showControls()
                    }
                }
            }
        }

        cameraContainer.addView(cameraView)
    }

    fun outlineDownloaded(outline: Bitmap) {
        // The image pipeline's callback may run off the main thread, so storing the outline and
        // touching views are posted to the main looper.
        uiThreadHandler.post {
            curOutline = outline
            checkOutlineAndPosition()
        }
    }

    fun checkOutlineAndPosition() {
        Log.v(TAG, "checkOutlineAndPosition")
        // Runs only when the slide is in position and the outline is loaded. After a 1 second
        // delay the cover fades out and the hint fades in over 300ms, the skip buttons appear as
        // the fade starts, and the camera is added when it ends.
        if (isOnPosition && curOutline != null) {
            Log.v(TAG, "STARTING ANIMATION")
            arCover.clearAnimation()
            bottomHint.animate().alpha(1f).setDuration(300).setStartDelay(1000).setInterpolator(DecelerateInterpolator())
            arCover.animate().alpha(0f).setDuration(300).setStartDelay(1000).setInterpolator(DecelerateInterpolator()).withEndAction {
                curOutline?.let { attachCamera(it) }
            }.withStartAction {
                slideViewerFragment?.showSkipBackButton()
                slideViewerFragment?.showSkipForwardButton()
            }
        }
    }

    var isFirstRecognition = true

    /**
     * On every recognition it records the draw start once, cancels the not-recognised fallback and
     * any Done animation, and enables zoom. The first recognition only hides skip-back; later ones
     * clear isControlsVisible so that showControls slides the controls in again. It then fades the
     * hint and gradient out and stops the refresh spin.
     */
    var recognizedCallback: ((Long)->Unit) = {
        if (drawStartTime == 0L) drawStartTime = System.currentTimeMillis()
        notRecognizedHandler.removeCallbacksAndMessages(null)
        btnDoneContainer.animate().cancel()
        cameraView?.setZoomEnabled(true)
        if (isFirstRecognition) {
            isFirstRecognition = false
            if (!isControlsVisible) slideViewerFragment?.hideSkipBackButton()
        } else {
            isControlsVisible = false
            showControls()
        }
        Log.v(TAG, "recognizedCallback")
        bottomHint.clearAnimation()
        bottomGradient.animate().alpha(0f).setStartDelay(0).setDuration(300).setInterpolator(DecelerateInterpolator())
        bottomGradient.clearAnimation()
        bottomHint.animate().alpha(0f).setStartDelay(0).setDuration(300).setInterpolator(DecelerateInterpolator())
        slideViewerFragment?.hideSkipForwardButton()
        //This will stop the spinning of the refreshButton
        btnRefresh.controller?.animatable?.stop()

    }

    /**
     * Makes the help-then-controls sequence below run for the first zoom only; resetUI raises it
     * again.
     */
    var isFirstZoomIn = true

    /**
     * Slides the Done button up into view over 500ms. After the first zoom only, it waits another
     * 500ms, then shows the pinch help (once ever, as AppConfig records) followed by the controls,
     * or the controls directly.
     */
    var cameraZoomedInCallback:(()->Unit) = {
        Log.v(TAG, "cameraZoomedInCallback")
        btnDoneContainer.clearAnimation()
        val temp = btnDoneContainer.animate().alpha(1f).translationY(0f).setDuration(500).setInterpolator(DecelerateInterpolator())
        temp.withEndAction {

            if (isFirstZoomIn) {
                isFirstZoomIn = false
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    if(AppConfig.shouldPinchToZoomAnimShow()) {
                        AppConfig.pinchToZoomAnimationViewed()
                        helpAnimationView.showAnimation("asset:///help_animation_pinch.webp", 6000) {
                            showControls()
                        }
                    } else {
                        showControls()
                    }
                }, 500)
            }
        }
    }

    /**
     * Runs 3 seconds after a recalibrate that no recognition followed: it slides the bar out and
     * drops the Done button, then brings back the hint at full opacity, the gradient at 0.3 and
     * skip-forward.
     */
    var frameNotRecognizedAction: (() -> Unit) = {
        transparencyBar.animate().translationX(initialControlsPosition).setDuration(500).interpolator = DecelerateInterpolator()
        btnDoneContainer.clearAnimation()

        val temp = btnDoneContainer.animate().alpha(0f).translationY(Utils.dpTopx(50f).toFloat()).setDuration(300).setInterpolator(DecelerateInterpolator())
        temp.withEndAction {
            bottomHint.clearAnimation()
            bottomGradient.clearAnimation()
            bottomGradient.animate().alpha(0.3f).setStartDelay(0).setDuration(300).setInterpolator(DecelerateInterpolator())
            bottomHint.animate().alpha(1f).setStartDelay(0).setDuration(300).setInterpolator(DecelerateInterpolator())
            slideViewerFragment?.showSkipForwardButton()
        }
    }

    /**
     * The same 50dp left offset resetUI uses as the hidden position; the lambdas above read it
     * only when they run, after construction.
     */
    val initialControlsPosition = -Utils.dpTopx(50f).toFloat()
    /**
     * Does nothing while the controls are hidden; otherwise it replaces any pending hide, so each
     * interaction restarts the 8 second countdown.
     */
    fun scheduleHideControls() {
        if (isControlsVisible) {
            controlsHandler.removeCallbacksAndMessages(null)
            controlsHandler.postDelayed(hideControls, 8000)
        }
    }
    /**
     * Slides both controls off over 500ms and clears the visible flag only once the refresh button
     * arrives; the tap help is shown once ever, as AppConfig records.
     */
    var hideControls: (() -> Unit) = {
        transparencyBar.animate().translationX(initialControlsPosition).setDuration(500).interpolator = DecelerateInterpolator()
        btnRefreshContainer.animate().translationX(initialControlsPosition).setDuration(500).setInterpolator(DecelerateInterpolator()).withEndAction {
            isControlsVisible = false
            if(AppConfig.shouldTapToShowSideBarAnimShow()) {
                AppConfig.tapToShowSideBarAnimViewed()
                helpAnimationView.showAnimation("asset:///help_animation_tap.webp", 6000) {}
            }
        }
        slideViewerFragment?.hideSkipBackButton()
    }

    fun showControls() {
        // Because the flag is set only when the animation ends, calls made during the slide-in
        // start it again rather than returning.
        if (isControlsVisible) return
        transparencyBar.animate().translationX(0f).setDuration(500).setInterpolator(DecelerateInterpolator())
        btnRefreshContainer.animate().translationX(0f).setDuration(500).setInterpolator(DecelerateInterpolator()).withEndAction {
            isControlsVisible = true
            scheduleHideControls()
        }
        slideViewerFragment?.showSkipBackButton()
    }

    /**
     * Logs the finish event, using empty strings when there is no project or no field, then
     * updates the server copy.
     */
    fun completeProject() {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.projectFinished, hashMapOf(
                AnalyticsTypes.Parameter.exp_name to (AppConfig.getCurrentProject()?.experience?.name ?: ""),
                AnalyticsTypes.Parameter.product to (AppConfig.getCurrentProject()?.product ?: "")

        ))
        markProjectAsCompleted()
    }

    fun markProjectAsCompleted() {
        val currentProject = AppConfig.getCurrentProject()
        val currentProjectMetaData = currentProject?.metadata

        // only server projects are updated
        if(currentProjectMetaData != null && !(currentProjectMetaData.serverProject)) {
            return
        }

        currentProject?.apply {
            cubes.forEach {
                // Every cube gets mode 2 and status "Completed" locally before the update is sent.
                it.mode = 2
                it.status = "Completed"
            }

            // Serialises with the server exclusion strategy and nulls included, then parses the
            // result again so that only the "cubes" field goes into the request body.
            val gson = GsonBuilder().setExclusionStrategies(API.ExclusionSkipSerializationForeServerStrategy()).serializeNulls().create()
            val jsonProject = gson.toJson(currentProject)

            val temp = gson.fromJson(jsonProject, JsonObject::class.java)
            val requestBody = JsonObject()

            requestBody.add("cubes", temp.get("cubes"))

            API.instance().updateProject(currentProject.id, requestBody).enqueue(object : Callback<ProjectDataModel> {
                override fun onFailure(call: Call<ProjectDataModel>, t: Throwable) {
                    t.printStackTrace()

                }

                override fun onResponse(call: Call<ProjectDataModel>, response: Response<ProjectDataModel>) {

                    // The server's project replaces the local one but keeps the local
                    // lastTimelapseId, or an empty string if there is none; a failed call only
                    // prints the stack trace.
                    val updatedMetaData = AppConfig.getCurrentProject()?.metadata           // Saving metadata of existing project
                    val project = response.body()?.project                                  // Getting project from API
                    if (project != null) {
                        project.metadata?.lastTimelapseId = updatedMetaData?.lastTimelapseId ?: ""   // Overriding metadata in API object
                        AppConfig.setCurrentProject(project)                                // Updating currentProject
                        Log.v("finish_tag", "project marked as complete and updated")
                    }
                }
            })
        }
    }



    /**
     * While recording, a loading state is shown and recording is stopped; a usable file is saved
     * before advancing, and otherwise the slide advances without saving. Both branches end in
     * swipeAndCheckIfProjectCompleted.
     */
    override fun swipeForwardRequested() {
        if (cameraView?.isRecording() == true) {
            slideViewerFragment?.showLoading()
            cameraView?.stopRecording { success: Boolean, file: File?, startRecordingMillis: Long ->
                if (success && file != null && file.exists()) {

                    saveVideo(file, startRecordingMillis) { timelapseId ->
                        AppConfig.setShowActiveSavedVideosIcon(true)
                        slideViewerFragment?.hideLoading()
                        slideViewerFragment?.videoSaved?.invoke(success, timelapseId)
                        swipeAndCheckIfProjectCompleted()
                    }

                } else {
                    slideViewerFragment?.hideLoading()
                    swipeAndCheckIfProjectCompleted()
                }
            }
        } else {
            slideViewerFragment?.hideLoading()
            swipeAndCheckIfProjectCompleted()
        }
    }

    /**
     * Advances first, then checks the elapsed drawing time.
     */
    fun swipeAndCheckIfProjectCompleted(){
        slideViewerFragment?.swipeToNextSlide()
        checkIfProjectCompleted()
    }

    val savedVideosModel = SavedVideosModel(context)

    /**
     * With no current project the callback gets an empty id at once and the file is not saved.
     */
    fun saveVideo(videoFile: File, startRecordingMillis: Long, callback: (String) -> Unit){
        val currentProject = AppConfig.getCurrentProject()
        if(currentProject == null){
            callback("")
            return
        }
        savedVideosModel.saveVideo(videoFile, currentProject, startRecordingMillis) { _, timelapseId ->
            callback(timelapseId)
        }
    }

    fun checkIfProjectCompleted() {
        val drawTime = (System.currentTimeMillis() - drawStartTime) / 1000
        Log.v("draw_time", drawTime.toString())
        // Draw time is counted from the first recognition. With the default 60 s, a Done after 45
        // s returns here, and one after 75 s completes the project. It never completes if no
        // recognition happened.
        if (drawStartTime == 0L || System.currentTimeMillis() - drawStartTime < minDrawTimeToComplete * 1000) return
        completeProject()
    }

    // Overridden methods
    override fun attached(item: SlideShowDataModel.Slide){
        // Each attach resets the UI, then fetches the outline from the slide's url; a null result
        // goes to the error handler.
        resetUI()
        drawStartTime = 0
        val generation = ++attachGeneration
        loadImage(item.url) {
            if (it != null) {
                uiThreadHandler.post {
                    if (generation == attachGeneration) outlineDownloaded(it) else it.recycle()
                }
            } else {
                handleOutlineDownloadError()
            }
        }
    }

    override fun setOnPosition(){
        // Raises the second gate for the cover fade, so the camera can start if the outline has
        // already arrived.
        isOnPosition = true
        checkOutlineAndPosition()

        //show controls
        slideViewerFragment?.showToolBarButtons()
    }

    override fun detached(){
        Log.v(TAG, "detached called")
        // Releases everything this attach cycle created: pending animations, callbacks into this
        // view, the recycled outline and the camera view. Afterwards isCameraAttached is false, so
        // a later attach builds a fresh camera.
        helpAnimationView.onDetach()
        arCover.clearAnimation()
        arCover.animate().cancel()
        isOnPosition = false
        cameraView?.apply {
            zoomedInAfterRecognizeCallback = (null)
            recognizedCallback = (null)
        }
        curOutline?.recycle()
        curOutline = null
        cameraContainer.removeView(cameraView)
        cameraView = null
        isCameraAttached = false
        (btnRefresh.controller?.animatable as? AnimatedDrawable2)?.setAnimationListener(null)
        transparencyBar.clearAnimation()
        btnRefreshContainer.clearAnimation()
        btnRefreshContainer.animate().cancel()
        controlsHandler.removeCallbacksAndMessages(null)
        notRecognizedHandler.removeCallbacksAndMessages(null)
        uiThreadHandler.removeCallbacksAndMessages(null)
        attachGeneration++

        //hide controls
        slideViewerFragment?.hideSkipBackButton(true)
        slideViewerFragment?.hideSkipForwardButton(true)

    }

    /**
     * Fetches and decodes the image through Fresco and calls endAction with a copy only when the
     * source has finished, or with null if it finished without a bitmap. The copy is needed because
     * the pipeline's bitmap may not be kept after the callback returns. On failure endAction
     * receives null, and callbacks run on whichever thread delivers the result.
     */
    private fun loadImage(url: String, endAction: ((Bitmap?)->Unit)? = null){
        val uri = Uri.parse(url)
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build()
        val source = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this)
        source.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                if(source.isFinished){
                    endAction?.invoke(bitmap?.let { Bitmap.createBitmap(it) })
                }
            }
            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                endAction?.invoke(null)
            }
        }, CallerThreadExecutor.getInstance())
    }

    fun handleOutlineDownloadError() {
    }
}
