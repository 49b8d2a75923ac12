/*
 * Runs the tracing stage: it shows the current project's cubes in a grid, asks the server which
 * cube to outline next, and opens an AR controller view for the chosen cube. onCreateView sets up
 * the views and calls configureToolBar, which sets btnOriginalImage, so that call must come before
 * the click listener is attached. It then starts CubesSetView.init, whose callback fades the grid
 * in and, outside redo mode, starts the assignCube loop. assignCube and markCube call each other
 * until the server returns a cube that has an outline. currentProject mirrors AppConfig's current
 * project and is refreshed after server updates and when an AR session ends.
 */
package com.solroro.canvas.View.Fragment

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solroro.canvas.R
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.DataModels.ProjectDataModel
import com.solroro.canvas.Model.DataModels.SingleCubeDataModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Extensions.minWidthScaled
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.IActivity
import com.solroro.canvas.View.Layout.ARControllerView
import com.solroro.canvas.View.Layout.CubeView
import com.solroro.canvas.View.Layout.CubesSetView
import com.solroro.canvas.View.Layout.NextButton
import com.solroro.canvas.View.Layout.ToolBarView
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The host activity is always cast to MainActivity, so this fragment only works inside that
 * activity.
 */
class TracingFragment : Fragment(), BaseFragment {

    lateinit var rootView: View
    lateinit var rootLt: RelativeLayout
    /**
     * Hidden outside redo mode until showNextButton fades it in, which happens when the server or
     * the AR view returns a cube whose mode is not 1.
     */
    lateinit var nextButton: NextButton
    lateinit var bottomBar: RelativeLayout
    lateinit var cubesSetView: CubesSetView
    lateinit var btnOriginalImage: ImageView
    /**
     * Starts transparent and shifted down, then is slid into place by showNoOutlineMessage and
     * pushed back by hideNoOutline.
     */
    lateinit var noNeedToOutlineText: TextView

    /**
     * Copy of AppConfig's current project, replaced by markCube's server response and re-read when
     * an AR animation ends.
     */
    var currentProject : Project? = null
    lateinit var toolBarView: ToolBarView
    /**
     * Read inside onCreateView, so it must be set before the view is created. In redo mode the
     * next button stays visible, assignCube is skipped and tapping a cube with an outline opens AR
     * directly.
     */
    var isRedoMode = false
    /**
     * Recomputed on every configureToolBar call and starts false when there is no current project.
     */
    var showOriginalImageButton = false

    /**
     * Non-null only while an AR controller exists; its closed callback removes it and resets this
     * to null.
     */
    var arView : ARControllerView?= null

    companion object {
        /**
         * Given to PicPreviewFragment as its parentFragmentTag.
         */
        val TAG = "DeckFragment"
        fun newInstance(): TracingFragment {
            return TracingFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AnalyticsUtils.logAmplitudeScreen(AnalyticsTypes.Screen.deck)
        rootView = inflater.inflate(R.layout.fragment_tracing, container, false)
        rootLt = rootView.findViewById(R.id.root_lt)
        cubesSetView = rootView.findViewById(R.id.cubes_set)
        nextButton = rootView.findViewById(R.id.next_button)
        bottomBar = rootView.findViewById(R.id.bottombar)
        noNeedToOutlineText = rootView.findViewById(R.id.no_need_to_outline)

        AppConfig.setLastScreen(AppConfig.SCREEN.TRACING)

        configureToolBar(true)

        // Predefined paint stages load the medium thumbnail and all others load the original
        // image. The loading overlay stays up until loadImage calls back, and a preview opens only
        // for a non-null bitmap.
        btnOriginalImage.setOnClickListener {
            AppConfig.getCurrentProject()?.let { project ->
                (activity as MainActivity).showLoading()
                loadImage(if (project.stages?.paint?.type == ProjectDataModel.StageType.Predefined.value) project.image.getThumbnail(GalleryItemDataModel.ThumbnailSize.med, true) else project.image.original) {
                    activity?.runOnUiThread {
                        (activity as MainActivity).hideLoading()
                        if (it != null) {
                            showPicPreview(it)
                        }
                    }
                }
            }
        }

        noNeedToOutlineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(41.6f))
        noNeedToOutlineText.text = "NoNeedToTraceMC".localized()
        // Starting invisible and 50 scaled units lower lets showNoOutlineMessage animate alpha to
        // 1 and translationY to 0.
        noNeedToOutlineText.alpha = 0f
        noNeedToOutlineText.translationY = 50f.minWidthScaled()

        bottomBar.layoutParams.height = Utils.getBottomBarHeight()

        nextButton.setText("Go To Painting Stage".localized())
        if (!isRedoMode) nextButton.visibility = View.GONE
        (activity as MainActivity).setSkipOutlineVisibility(true)
        // In redo mode the button returns to the paint stage; otherwise it logs the event and ends
        // tracing through MainActivity.traceDone.
        nextButton.setOnClickListener {
            if (isRedoMode) {
                (activity as MainActivity).showPaintStage()
            } else {
                AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.doneOutliningGroup)
                (activity as MainActivity).traceDone()
            }
        }

        currentProject = AppConfig.getCurrentProject()
        currentProject?.let {
            cubesSetView.cubeClickListener = (cubeClickListener)
            cubesSetView.cubeRedoListener = (redoClicked)
            // Runs once the grid has finished initialising. In redo mode loading is hidden here
            // because assignCube never runs; otherwise the grid disconnects after 1000 ms once the
            // 500 ms fade-in ends, and the assignCube response hides loading.
            cubesSetView.initCallBack = {
                if (isRedoMode) {
                    cubesSetView.disconnectMc(0)
                    (activity as MainActivity).hideLoading()
                }

                cubesSetView.cubesContainer.animate().alpha(1f).setDuration(500).withEndAction {
                    if (!isRedoMode) {
                        cubesSetView.disconnectMc(1000)
                    }
                }
                if (!isRedoMode) {
                    assignCube()
                }
            }
            // Passes column and row counts, the outline and the coloured image URL; the two
            // trailing flags are passed as false.
            cubesSetView.init(it.dimensions.cols, it.dimensions.rows, it.image.outline, it.coloredImageUrl, false, false);
        }
        (activity as MainActivity).showLoading()
        return rootView
    }

    /**
     * Puts the toolbar in its light variant: white back, menu and help buttons, no colour picker,
     * no title and no background.
     */
    override fun configureToolBar(isFirstTime: Boolean) {
        toolBarView = (activity as IActivity).getToolBarView()
        btnOriginalImage = toolBarView.originalImageButton
        btnOriginalImage.setImageResource(R.drawable.tb_original_image_light)
        toolBarView.showWhiteBackButton()
        toolBarView.showWhiteMenuButton()
        toolBarView.showWhiteHelpButton()
        toolBarView.hideColorPickerButton()
        toolBarView.hideTitle()
        toolBarView.hideBg(ToolBarView.NO_ANIMATION)
        (activity as MainActivity).showToolBar(false)

        AppConfig.getCurrentProject()?.let { project ->
            showOriginalImageButton = true
            val stageType = project.stages?.paint?.type
            // The original-image button is hidden only when the paint stage type is Inspiration
            // and the original image field equals "". Every other project shows it.
            if (stageType == ProjectDataModel.StageType.Inspiration.value && project.image.original == "") {
                showOriginalImageButton = false
            }
        }
        if (showOriginalImageButton) {
            toolBarView.showOriginalImageButton()
        } else {
            toolBarView.hideOriginalImageButton()
        }
    }

    /**
     * Uses add rather than replace, so this fragment stays underneath; the back stack entry lets
     * Back remove the preview.
     */
    fun showPicPreview(image: Bitmap) {
        val fragment = PicPreviewFragment.newInstance()
        fragment.parentFragmentTag = TAG
        fragment.image = image
        fragment.isInitRectEqualsDest = true
        activity?.let { act ->
            act.supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment, PicPreviewFragment.TAG).addToBackStack(PicPreviewFragment.TAG).commit()
        }
    }

    /**
     * Fetches and decodes the image with Fresco's pipeline, with this fragment as the caller
     * context. CallerThreadExecutor runs the subscriber on whichever thread delivers the result.
     */
    fun loadImage(url: String, endAction: ((Bitmap?) -> Unit)?=null) {

        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .build()

        val imagePipeline = Fresco.getImagePipeline()
        val dataSource = imagePipeline.fetchDecodedImage(imageRequest,this)
        dataSource.subscribe(object : BaseBitmapDataSubscriber() {

            override fun onNewResultImpl(bitmap: Bitmap?) {
                // Only a finished result reaches endAction, with null when it holds no bitmap. The
                // bitmap is copied because a BaseBitmapDataSubscriber bitmap is valid only until
                // onNewResultImpl returns.
                if (dataSource.isFinished) {
                    endAction?.invoke(bitmap?.let { Bitmap.createBitmap(it) })
                }
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                // On failure endAction gets null, so callers can still hide their loading state.
                endAction?.invoke(null)
            }

        }, CallerThreadExecutor.getInstance())
    }

    /**
     * While an AR view is attached, Back goes to it; otherwise MainActivity.showTracingStage(true)
     * is called. Both paths return false.
     */
    override fun onBackPressed(): Boolean {
        arView?.let {
            if (it.parent != null) {
                it.backPressed()
                return false
            }
        }

        (activity as MainActivity).showTracingStage(true)
        return false
    }

    /**
     * Linear scan that returns the last CubeView with a matching index, or null.
     */
    fun getCubeViewByIndex(index: Int): CubeView? {
        var res: CubeView? = null
        cubesSetView.cubesArr.forEach {
            if (it.index == index) {
                res = it
            }
        }
        return res
    }

    /**
     * Like getCubeViewByIndex, but searches the project's cube models; returns null when there is
     * no current project.
     */
    fun getCubeByIndex(index: Int): Project.Cube? {
        val project = AppConfig.getCurrentProject() ?: return null
        var res: Project.Cube? = null
        project.cubes.forEach {
            if (it.index == index) {
                res = it
            }
        }
        return res
    }

    /**
     * Requires currentProject to be non-null because of the !! dereference. The server picks the
     * next cube and this method reacts to that choice.
     */
    fun assignCube() {
        API.instance().assignCube(currentProject!!.id).enqueue(object : Callback<SingleCubeDataModel> {
            override fun onFailure(call: Call<SingleCubeDataModel>, t: Throwable) {
                t.printStackTrace()
                if (activity is MainActivity) (activity as MainActivity).hideLoading()
            }

            override fun onResponse(call: Call<SingleCubeDataModel>, response: Response<SingleCubeDataModel>) {
                if (activity is MainActivity) (activity as MainActivity).hideLoading()
                if (response.body() == null) return
                val resultCube = response.body()!!.cube
                // If no CubeView matches the returned index, the response is dropped.
                val cubeViewByIndex = getCubeViewByIndex(resultCube.index)
                cubeViewByIndex?.let { cubeView ->
                    if (cubeView.hasOutline) {
                        activity?.runOnUiThread {
                            // Mode 1 plays the animation that moves to the next cube; any other
                            // mode means nothing is left to guide, so the next button appears.
                            if (response.body()!!.cube.mode == 1) {
                                cubesSetView.showNextCubeAnim(response.body()!!.cube)
                            } else {
                                showNextButton()
                            }
                        }
                    } else {
                        // A cube without an outline is sent to markCube as "New" with mode 2, and
                        // markCube calls assignCube again. For example, if cube 3 has no outline,
                        // it is marked and the server is asked again until a cube with an outline
                        // comes back.
                        markCube(resultCube.index, "New", 2)
                    }
                }
            }
        })
    }

    /**
     * Returns without a request when the index is unknown or there is no project. The body sent is
     * {"status": status, "mode": mode}.
     */
    fun markCube(index: Int, status: String, mode: Int) {
        val cube = getCubeByIndex(index) ?: return
        val project = AppConfig.getCurrentProject() ?: return
        val cubeObj = JsonObject().apply {
            addProperty("status", status)
            addProperty("mode", mode)
        }

        API.instance().updateCubeInProject(project.id, cube.index, cubeObj).enqueue(object: Callback<ProjectDataModel> {
            override fun onFailure(call: Call<ProjectDataModel>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(call: Call<ProjectDataModel>, response: Response<ProjectDataModel>) {

                // The shared project is replaced only when the response contains one, but
                // assignCube runs again on every response. Nothing retries on failure.
                val projRes = response.body()?.project
                if( projRes != null ) {
                    currentProject = projRes
                    AppConfig.setCurrentProject(currentProject!!)
                }
                assignCube()
            }
        })
    }

    /**
     * Taps are ignored while a cube animation runs. The first matching branch wins, in this order:
     * cube on the AR screen, no outline, redo mode, grid zoomed in, active cube, then zoom to the
     * cube.
     */
    var cubeClickListener: (CubeView) -> Unit = { curCube: CubeView ->
        if ( !cubesSetView.isCubeAnimated) {
            when {
                curCube.isOnArScreen -> {
                    arView?.nextButton?.performClick()
                }
                !curCube.hasOutline -> {
                    showNoOutlineMessage()
                }
                isRedoMode -> {
                    AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.outlineRedoTap, hashMapOf(AnalyticsTypes.Parameter.cubeID to curCube.index))
                    startArWithCube(curCube)
                }
                // Any scale other than 1 means the grid is zoomed in, so a tap zooms it back out
                // instead of selecting a cube.
                cubesSetView.getCurScale() != 1f -> {
                    cubesSetView.hideAllRedoAnim()
                    cubesSetView.zoomOut()
                }
                curCube.isActive -> {
                    AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.outlineCanvasClick, hashMapOf(AnalyticsTypes.Parameter.cubeID to curCube.index))
                    startArWithCube(curCube)
                }
                else -> {
                    // Zoom in so the tapped cube fills 70% of the screen height and is centered
                    cubesSetView.hideAllRedoAnim(curCube)

                    val screenSize = Utils.getScreenHeight()
                    // For example, a screen height of 2000 and a cube width of 350 give a scale of
                    // 2000 × 0.7 / 350 = 4.
                    val scale = screenSize * 0.7f / curCube.actualWidth

                    currentProject?.let {
                        cubesSetView.isCubeAnimated = (true)
                        // Looks up project.cubes by position using the cube's index; the redo
                        // animation is told whether that cube has mode 2.
                        curCube.showRedoAnim(it.cubes[curCube.index].mode==2)
                    }

                    // Centres the cube's middle after scaling. With a screen width of 1000, x =
                    // 100, width 350 and scale 4: 500 − (100 + 175) × 4 = −600.
                    val finalTransX = (Utils.getScreenWidth()/2) - (curCube.getX() + curCube.actualWidth/2) * scale
                    val finalTransY = (Utils.getScreenHeight()/2) - (curCube.getY() + curCube.actualWidth/2)  * scale
                    // The animated flag is cleared at the end, so taps are accepted again.
                    cubesSetView.animateZoomAndPan(scale, finalTransX, finalTransY, DecelerateInterpolator(), 500, endAction = {
                        cubesSetView.isCubeAnimated = (false)
                    })
                }
            }
        }
    }

    /**
     * Does nothing without a project. Otherwise it stops every cube's animations, zooms out, and
     * opens AR only after the zoom-out finishes.
     */
    var redoClicked: (CubeView) -> Unit = { curCube: CubeView ->

        if (currentProject == null) {
            Unit
        } else {

            cubesSetView.cubesArr.forEach {
                it.hideAnimations()
                it.hideRedoAnim()
            }

            cubesSetView.zoomOut( endAction = {
                startArScreen(curCube)
            })
        }
    }

    /**
     * The flag blocks other taps during the 500 ms click animation; startArScreen clears it.
     */
    fun startArWithCube(curCube: CubeView) {
        cubesSetView.isCubeAnimated = (true)

        curCube.clickAnimation()
        Handler().postDelayed( {

            curCube.hideAnimations()

            startArScreen(curCube)

        }, 500)
    }

    /**
     * Builds a fresh AR controller each time, in REDO or DEFAULT mode, gives it the activity and
     * the cube views, and attaches it to ar_container.
     */
    fun startArScreen(curCube: CubeView) {

        hideNoOutline()

        arView = ARControllerView(activity as Context)
        arView?.mode = (if ( isRedoMode ) ARControllerView.ARMode.REDO else ARControllerView.ARMode.DEFAULT)
        arView?.activity = (activity as AppCompatActivity)
        arView?.cubesViewArr = (cubesSetView.cubesArr)
        arView?.cubeView = (curCube)
        // Outside redo mode, a result with a mode-1 cube animates to the next cube and any other
        // mode shows the next button. A result with a null cube does nothing, and no result asks
        // the server for a new cube.
        arView?.animationEndCallback = { hasResult, cube ->
            currentProject = AppConfig.getCurrentProject()
            cubesSetView.isCubeAnimated = (false)
            if (!isRedoMode) {
                if (hasResult) {
                    if (cube != null) {
                        if (cube.mode == 1) {
                            cubesSetView.showNextCubeAnim(cube)
                        } else {
                            showNextButton()
                        }
                    }
                } else {
                    assignCube()
                }
            }
        }
        arView?.init(viewLifecycleOwner)

        // Removing and clearing arView here sends later Back presses to the tracing-stage path in
        // onBackPressed.
        arView?.closedCallback = {
            rootView.findViewById<FrameLayout>(R.id.ar_container).removeView(arView)
            arView = null
        }

        arView?.let {
            rootView.findViewById<FrameLayout>(R.id.ar_container).addView(it)
        }

        // Cleared right after attaching, so the grid accepts taps again while AR is open.
        cubesSetView.isCubeAnimated = (false)
    }


    /**
     * Fades the button from transparent to opaque over 300 ms.
     */
    fun showNextButton() {
        nextButton.setAlpha(0f)
        nextButton.setVisibility(View.VISIBLE)
        nextButton.animate().alpha(1f).setDuration(300L)
    }

    fun showNoOutlineMessage() {

        Log.v("temp_tag","showNoOutlineMessage")
        noNeedToOutlineText.clearAnimation()
        // Slides up with an overshoot over 400 ms, stays for 5 s, then fades out downward over 200
        // ms.
        noNeedToOutlineText.animate().alpha(1f).translationY(0f).setDuration(400).setStartDelay(0).setInterpolator(OvershootInterpolator()).withEndAction {
            noNeedToOutlineText.animate().alpha(0f).translationY(50f.minWidthScaled()).setInterpolator(DecelerateInterpolator()).setDuration(200).setStartDelay(5000)
        }
    }

    fun hideNoOutline() {

        noNeedToOutlineText.clearAnimation()
        // A start delay of 0 makes the hide begin at once instead of inheriting the 5 s delay used
        // by showNoOutlineMessage's fade-out.
        noNeedToOutlineText.animate().alpha(0f).translationY(50f.minWidthScaled()).setStartDelay(0).setInterpolator(DecelerateInterpolator()).setDuration(200)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
