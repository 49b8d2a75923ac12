/*
 * Shows one stage screen. It fetches the stage description by stageId, builds the intro (title
 * image, thumbnail and play or shutter button) and the action feed, and then issues follow-up
 * requests for technique slideshows, blend slideshows and a colour palette. Those requests are
 * counted so that the loading indicator is hidden and the intro animations start only once all of
 * them have finished. Tapping the overlay either opens the intro slideshow or moves the feed up
 * into view. Scrolling the feed moves the images, restyles the shared toolbar and reveals the
 * bottom Next button. Arguments written by newInstance are read in onCreate, which must run before
 * onCreateView uses them, and closing fades the root view before the fragment is removed.
 */
package com.solroro.canvas.View.Fragment

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroro.canvas.R
import com.solroro.canvas.Adapter.SlideAdapter
import com.solroro.canvas.Adapter.StageFeedAdapter
import com.solroro.canvas.Model.DataModels.Action
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.DataModels.ProjectDataModel
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Model.DataModels.StageDataModel
import com.solroro.canvas.Model.DataModels.Thumbnail
import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Common.getElasticOut
import com.solroro.canvas.Utils.Extensions.ScrollYProperty
import com.solroro.canvas.Utils.Extensions.getCorrectLocationInWindow
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Extensions.minWidthScaled
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Activity.WebActivity
import com.solroro.canvas.View.CommonView.RecyclerViewClickablePadding
import com.solroro.canvas.View.IActivity
import com.solroro.canvas.View.Layout.NextButton
import com.solroro.canvas.View.Layout.ToolBarView
import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.backend.AnimationBackend
import com.facebook.fresco.animation.backend.AnimationBackendDelegate
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.io.Serializable

import kotlin.math.roundToInt

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StageFragment : Fragment(), BaseFragment {

    val titleMultiplier = 0.62f

    /**
     * Handles taps on clickOverlay, which setUpPlayButton installs and getOverlayListener exposes.
     * It always plays the button's out-animation first, then opens the intro slideshow when the
     * intro has slides and otherwise moves the feed into view.
     */
    private val overlayListener: (View) -> Unit = {
        runButtonOutAnim()

        if (hasSlides)
            showSlideShow()
        else
            makeFeedJump()
    }

    var adapter: StageFeedAdapter? = null

    /**
     * Receives an index into adapter.items and looks up the row at layout position index + 2. That
     * row's view supplies the source images for the story page transition. It sets actionClicked
     * first, so any later downward scroll of more than 1 px reveals the Next button. Action types
     * that match no ButtonType name are ignored.
     */
    private val onItemClicked: (Int) -> Unit = { it ->
        actionClicked = true

        val action = adapter?.items?.get(it)
        val view = linearLayoutManager.findViewByPosition(it + 2)

        action?.let { action ->
            when (action.type) {
                // Logs the tap with the action's title and id, then opens the story page using the
                // tapped row's views.
                ButtonType.Inspiration.name -> {
                    AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.inspirationTap, mapOf(
                                    AnalyticsTypes.Parameter.title to action.title,
                                    AnalyticsTypes.Parameter.id to action.params.id))
                    runStoryPage(action, view)
                }

                // The price is read from the config path store/catalog/<productId>/price and
                // inserted into the localized description before the dialog is shown.
                ButtonType.BuyNowPopup.name -> showBuyNowMessageBox(
                        "EndOfProjectBuyDescription".localized(
                            AppConfig.getStringByPath("store/catalog/${action.params.productId}/price")))

                // Marks the stage as viewed before leaving, so the stage is recorded even though
                // it is never closed through closeStage.
                ButtonType.GoToGallery.name ->{
                    AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.goToGalleryTap)
                    markStageViewed()
                    (activity as MainActivity).goToExpFeed()
                }

                ButtonType.RateApp.name -> {
                    AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.reviewAppTap)
                    openGooglePlay()
                }

                // A named slideshow is passed only for Tracing stages. Every other stage type
                // sends null and plays the action's slideshow id without a name.
                ButtonType.Slideshow.name -> {
                    val slideShowName = if (currentStageObject?.stage?.type == "Tracing") {
                        SlideViewerFragment.SlideShowName.learnToSketchStageItem
                    } else {
                        null
                    }

                    (activity as MainActivity).runSlideViewer(
                            id = action.params.slideshow,
                            slideShowName = slideShowName,
                            inputSlides = null,
                            addFragment = true,
                            palette = currentPalette,
                            blendSlides = blendSlides,
                            extraInstructionsKey = currentStageObject?.stage?.colorPicker?.extraInstructionsKey ?: "")
                }

                ButtonType.SupportChat.name -> {
                    IntercomHelper.startIntercom(AnalyticsTypes.Value.actionFeed, amplitudeName)
                }

                // The tutorial flag is written before the tutorial starts, so the tutorial appears
                // on the first tap only and later taps open painting directly.
                ButtonType.PaintScreen.name -> {
                    if (!AppConfig.wasPaintingTutorialShowed) {
                        AppConfig.wasPaintingTutorialShowed = true
                        (activity as MainActivity).runPaintingTutorial()

                    } else {
                        (activity as MainActivity).runPaintingFragment()
                    }
                }
            }
        }
    }

    /**
     * Set by any feed item tap. After that, the scroll listener treats any downward scroll as
     * reason enough to show the Next button.
     */
    var actionClicked: Boolean = false
    /**
     * Height of the spacer that keeps feed content below the toolbar, scaled from 120.
     */
    val toolBarOffset = Utils.calculateMinWidthScaledValue(120)


    /**
     * Constant names are compared with Action.type strings, so each name must match the server
     * value exactly, including case.
     */
    enum class ButtonType {
        Inspiration, SupportChat, Slideshow, BuyNowPopup, GoToGallery, RateApp, PaintScreen
    }


    /**
     * Read from the arguments, where a missing key gives false. When false, showNextButton returns
     * immediately, so the bottom bar never slides in.
     */
    var hasNextButton = true

    lateinit var rootView: View
    lateinit var titleImage: SimpleDraweeView
    lateinit var thumbnailImage: SimpleDraweeView
    lateinit var playImage: SimpleDraweeView
    lateinit var backgroundOverlay: View
    lateinit var imagesContainer: View
    lateinit var videoTime: TextView
    lateinit var thumbContainer: View
    lateinit var leftSideContainer: View
    lateinit var recyclerView: RecyclerViewClickablePadding
    lateinit var clickOverlay: View
    lateinit var nextButton: NextButton
    lateinit var bottomBar: RelativeLayout
    lateinit var toolBarSpace: View
    lateinit var recyclerBackground: View
    lateinit var bottomBarBg: ImageView
    lateinit var titleContainer: LinearLayout
    lateinit var btnPlayShadow: View

    lateinit var btnOriginalImage: ImageView
    lateinit var btnColorPicker: ImageView

    /**
     * Decided in onCreateView before the stage request is made. When true, startAnimations shows
     * the feed at once (or, for Screen stages, the Next button) instead of waiting for a tap.
     */
    var needSkipJump = false

    /**
     * Scroll offset of the feed captured by runStoryPage, so fadeInViews can scroll back to it.
     */
    var lastRecyclerPosition: Int = 0
    /**
     * How far row 1 sat below the window top when the story page opened. Zero selects the plain
     * alpha fade in fadeOutViews and fadeInViews instead of the scroll-and-slide transition.
     */
    var recyclerDelta: Int = 0

    var isFeedVisible = false
    /**
     * While true, the touch listener intercepts every touch and the scroll listener returns early.
     * This keeps user gestures from fighting the feed's y animation.
     */
    private var isRecyclerViewAnimated = false
    /**
     * Set by runStoryPage. While true, onScrolled returns before doing any toolbar, Next-button or
     * image work.
     */
    var isScrollLocked = false

    /**
     * Guards showNextButton against restarting the slide-in while it is still running.
     */
    private var isNextButtonShowing = false
    private var isNextButtonHiding = false

    /**
     * Starts at 1. Each follow-up request adds one before it is enqueued, and
     * checkAllRequestsCompleted fires only when completions equal this exact total.
     */
    var totalRequestsCount = 1
    var loadedImagesCount = 0
    var requestsCompleted = 0

    /**
     * Read from the arguments, where a missing key gives false. It controls the back button's
     * visibility and whether onBackPressed closes the stage.
     */
    var canGoBack = true

    var currentStageObject: StageDataModel? = null

    var stageName: StageName? = null

    var showOriginalImageButton: Boolean = false
    var showColorPickerButton: Boolean = false

    var amplitudeName: AnalyticsTypes.Screen? = null

    /**
     * Invoked twice per close: with isAnimFinished false before the fade starts, and with true
     * after the fade ends, just before removal.
     */
    var closingCallback: ((fragment: Fragment, isBackButton: Boolean, isAnimFinished: Boolean) -> Unit)? = null

    /**
     * Invoked only for Screen stages, from onSlideShowResult, with whether the slideshow animation
     * finished.
     */
    var introNextAction: ((fragment: Fragment, isAnimFinished: Boolean) -> Unit)? = null

    var stageId = ""

    /**
     * -1 means "not set yet". The scroll listener leaves the images container alone until
     * makeFeedJump or skipFeedJump stores a real value.
     */
    private var imagesContainerInitialY = -1f

    lateinit var toolBarView: ToolBarView

    var isStageStatusNew: Boolean = false

    lateinit var linearLayoutManager : LinearLayoutManager

    /**
     * Filled by loadTubeSet and handed to the slide viewer and the story page. It stays null when
     * the stage has no colour space or the palette request does not succeed.
     */
    var currentPalette: ColorPaletteDataModel? = null

    /**
     * The first call (from onCreateView) initializes the lateinit toolbar references and applies
     * the white style used over the intro imagery. That call must happen before anything touches
     * toolBarView, btnOriginalImage or btnColorPicker. Later calls only re-apply the style that
     * matches the current scroll position, through a forced checkToolBar.
     */
    override fun configureToolBar(isFirstTime: Boolean) {

        if (!isFirstTime) {
            checkToolBar(true)
            return
        }

        toolBarView = (activity as IActivity).getToolBarView()

        btnOriginalImage = toolBarView.originalImageButton
        btnColorPicker = toolBarView.colorPickerButton

        btnOriginalImage.setImageResource(R.drawable.tb_original_image_dark)

        toolBarView.showWhiteMenuButton()

        if (canGoBack) {
            toolBarView.showWhiteBackButton()
        } else {
            toolBarView.hideBackButton()
        }

        toolBarView.showWhiteHelpButton()
        toolBarView.hideTitle()
        toolBarView.hideBg()

        (activity as MainActivity).showToolBar()
    }

    /**
     * Copies the argument bundle into fields. Each cast and enum lookup has its own try, so one
     * missing or invalid entry leaves only its own field null. For example, an absent STAGE_NAME
     * gives valueOf(""), which throws and leaves stageName null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val bundle = arguments

        if (bundle != null) {
            stageId = bundle.getString(STAGE_ID, "")
            hasNextButton = bundle.getBoolean(HAS_NEXT_BUTTON)

            try {
                closingCallback = bundle.getSerializable(CLOSING_CALLBACK) as ((fragment: Fragment, isBackButton: Boolean, isAnimFinished: Boolean) -> Unit)?
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                stageName = StageName.valueOf(bundle.getString(STAGE_NAME, ""))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                amplitudeName = AnalyticsTypes.Screen.valueOf(bundle.getString(AMPLITUDE_NAME, ""))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                introNextAction = bundle.getSerializable(INTRO_NEXT_ACTION) as ((fragment: Fragment, isAnimFinished: Boolean) -> Unit)?
            } catch (e: Exception) {
                e.printStackTrace()
            }

            canGoBack = bundle.getBoolean(CAN_GO_BACK)
            isStageStatusNew = bundle.getBoolean(IS_STAGE_STATUS_NEW)
        }
    }

    fun getImagesContainerInitialY(): Float {
        return imagesContainerInitialY
    }

    fun setImagesContainerInitialY(imagesContainerInitialY: Float) {
        this.imagesContainerInitialY = imagesContainerInitialY
    }

    fun isRecyclerViewAnimated(): Boolean {
        return isRecyclerViewAnimated
    }

    fun setRecyclerViewAnimated(isRecyclerViewAnimated: Boolean) {
        this.isRecyclerViewAnimated = isRecyclerViewAnimated
    }

    /**
     * Binds views and sizes the layout from the screen size, then requests the stage. The stage
     * response fans out into further requests, and the loading indicator shown below is hidden by
     * checkAllRequestsCompleted once they all finish.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_stage, container, false)

        titleImage = rootView.findViewById(R.id.title_image)
        thumbnailImage = rootView.findViewById(R.id.thumbnail_image)
        playImage = rootView.findViewById(R.id.play_image)
        backgroundOverlay = rootView.findViewById(R.id.background_overlay)
        imagesContainer = rootView.findViewById(R.id.images_container)
        videoTime = rootView.findViewById(R.id.video_time)
        thumbContainer = rootView.findViewById(R.id.thumb_container)
        leftSideContainer = rootView.findViewById(R.id.left_side_container)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        clickOverlay = rootView.findViewById(R.id.click_overlay)
        nextButton = rootView.findViewById(R.id.next_button)
        bottomBar = rootView.findViewById(R.id.bottombar)
        toolBarSpace = rootView.findViewById(R.id.toolbar)
        recyclerBackground = rootView.findViewById(R.id.recycler_background)
        bottomBarBg = rootView.findViewById(R.id.bottom_bar_bg)
        titleContainer = rootView.findViewById(R.id.title_container)
        btnPlayShadow = rootView.findViewById(R.id.btn_play_shadow)

        configureToolBar(true)

        // Both extra toolbar buttons start hidden. showToolBar reveals them only when
        // showOriginalImageButton or showColorPickerButton has been set.
        btnOriginalImage.visibility = View.GONE
        btnColorPicker.visibility = View.GONE

        // Opens the slide viewer on a single ColorPicker slide built here, reusing the palette and
        // blend slides loaded for this stage.
        btnColorPicker.setOnClickListener {
            (activity as MainActivity).runSlideViewer(
                    id = "",
                    slideShowName = null,
                    inputSlides = arrayListOf(SlideShowDataModel.Slide(1.778, "", null, "ColorPicker")),
                    addFragment = true,
                    palette = currentPalette,
                    blendSlides = blendSlides,
                    extraInstructionsKey = currentStageObject?.stage?.colorPicker?.extraInstructionsKey ?: "")
        }

        // Predefined paint stages preview the medium thumbnail, and other projects preview the
        // original image URL. The loading indicator stays up until the bitmap is decoded and
        // handed to showPicPreview.
        btnOriginalImage.setOnClickListener {
            val currentProject = AppConfig.currentProject

            if (currentProject != null) {
                (activity as MainActivity).showLoading()

                val imageUrl = if (currentProject.stages?.paint?.type == ProjectDataModel.StageType.Predefined.value) {
                    currentProject.image.getThumbnail(GalleryItemDataModel.ThumbnailSize.med, true)
                } else {
                    currentProject.image.original
                }

                loadImage(imageUrl) { image ->
                    (activity as MainActivity).hideLoading()
                    showPicPreview(image)
                }
            }
        }

        // The original-image button is offered only on these three stages and only when a current
        // project exists. An Inspiration paint stage whose original URL is empty turns it back
        // off.
        if (stageName == StageName.paintingGalleryImages || stageName == StageName.paintingPersonalPhotos
                || stageName == StageName.baseLayer) {
            val project = AppConfig.currentProject

            if (project != null) {
                showOriginalImageButton = true
                if (project.stages?.paint?.type == ProjectDataModel.StageType.Inspiration.value) {
                    if (project.image.original == "") {
                        showOriginalImageButton = false
                    }
                }
            }
        }

        bottomBar.layoutParams.height = Utils.bottomBarHeight

        // The click overlay covers the full screen height minus the bottom bar, so taps on the bar
        // reach the Next button.
        clickOverlay.layoutParams.height = Utils.screenHeight - Utils.bottomBarHeight

        nextButton.setText("NEXT".localized())

        backgroundOverlay.visibility = View.VISIBLE

        // The bottom bar starts transparent and pushed down by its own height. showNextButton
        // animates it to alpha 1 and translationY 0, and fadeInViews checks translationY 0 to tell
        // whether it was ever shown.
        bottomBar.alpha = 0f
        bottomBar.translationY = Utils.bottomBarHeight.toFloat()

        nextButton.setOnClickListener {
            markStageViewed()
            closeStage(false)
        }

        toolBarSpace.layoutParams.height = toolBarOffset

        setUpRecyclerView()

        videoTime.visibility = View.GONE
        videoTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(28f))

        var layoutParams = imagesContainer.layoutParams as RelativeLayout.LayoutParams
        // Indents the images by 16% of the screen width. For example, a 1080 px wide screen gives
        // 172.8, which rounds to 173 px.
        layoutParams.marginStart = (Utils.screenWidth * 0.16f).roundToInt()

        var layoutParamsMargin = titleContainer.layoutParams as ViewGroup.MarginLayoutParams
        layoutParamsMargin.marginStart = 104.minWidthScaled()

        (activity as MainActivity).showLoading()

        val project = AppConfig.currentProject

        // With an empty stageId, no stage is fetched and none of the content loading below runs.
        if (stageId == "") {
            return rootView
        }

        // For a new stage outside event login, the user's skipStageIntro setting decides (false
        // when settings are absent). Otherwise the intro is always skipped.
        if (AppConfig.isEventLogin() == false && isStageStatusNew) {
            needSkipJump = UserSettingsModel.getUserSettings()?.skipStageIntro ?: false

        } else {
            needSkipJump = true
        }

        // A failed stage request is only logged. No follow-up requests are made and
        // checkAllRequestsCompleted is never reached from this path.
        API.instance().getStage(stageId).enqueue(object: Callback<StageDataModel> {
            override fun onFailure(call: Call<StageDataModel>, t: Throwable) {
                Log.w(TAG, t.message.orEmpty())
            }

            override fun onResponse(call: Call<StageDataModel>, response: Response<StageDataModel>) {
                if (response.isSuccessful) {
                    currentStageObject = response.body()

                    // On Tracing stages the scroll listener never shows Next. A user who already
                    // skips the trace tutorial, with the intro skipped, gets the button right
                    // away.
                    if (currentStageObject?.stage?.type == "Tracing") {
                        if (UserSettingsModel.getUserSettings()?.skipLearnToTrace == true && needSkipJump) {
                            showNextButton()
                        }
                    }

                    // A non-empty colour space enables the colour picker button (except on
                    // baseLayer), loads every blend slideshow and loads the tube-set palette. Each
                    // of these loads adds to totalRequestsCount.
                    if (currentStageObject?.stage?.colorPicker?.colorSpace != null && currentStageObject?.stage?.colorPicker?.colorSpace != "") {
                        if (stageName != StageName.baseLayer) {
                            showColorPickerButton = true
                        }

                        // A fresh map must exist before any blend callback runs, because the
                        // callbacks put into it with a safe call and would otherwise drop their
                        // slides.
                        blendSlides = hashMapOf()

                        // Entries are keyed by the blend ratio (the colour picker reads them by
                        // ratio) and converted to SlideAdapter.Slide by BlendSlidesCallback.
                        // They appear one by one as responses arrive.
                        currentStageObject?.stage?.colorPicker?.slides?.forEach { blendSlide ->
                            loadBlendSlides(blendSlide.slideshow, BlendSlidesCallback(this@StageFragment, blendSlide))
                        }

                        loadTubeSet()
                    }

                    currentStageObject?.stage?.feed?.actions?.forEach { action ->
                        if (action.type == ButtonType.PaintScreen.name) {
                            // PaintScreen rows show the project outline and its medium thumbnail.
                            // Empty strings are used when there is no current project.
                            action.thumbnails = listOf(
                                    Thumbnail(project?.image?.outline ?: ""),
                                    Thumbnail(project?.image?.getThumbnail(GalleryItemDataModel.ThumbnailSize.med, true) ?: ""))
                        }

                        // The slide show is written straight onto each technique object. A failed or
                        // empty response still counts as completed, so loading can finish.
                        action.params?.techniques?.forEach { technique ->
                            totalRequestsCount++

                            API.instance().getSlideShow(technique.slideshow).enqueue(object: Callback<SlideShowDataModel> {

                                override fun onResponse(call: Call<SlideShowDataModel>?, response: Response<SlideShowDataModel>?) {
                                    technique.realSlideShow = response?.body()

                                    checkAllRequestsCompleted()
                                }

                                override fun onFailure(call: Call<SlideShowDataModel>?, t: Throwable?) {
                                    t?.printStackTrace()
                                    checkAllRequestsCompleted()
                                }
                            })
                        }
                    }

                    // Builds the feed and intro images immediately. Only startAnimations waits for
                    // the follow-up requests.
                    loadImages()

                    checkAllRequestsCompleted()
                }
            }
        })

        return rootView
    }

    /**
     * Null until the stage has a colour space. It is passed by reference to the slide viewer and
     * story page, so those see entries added later.
     */
    var blendSlides: HashMap<String, List<SlideAdapter.Slide>>? = null

    /**
     * Counts itself into totalRequestsCount before enqueuing. The callback runs only when the body
     * contains a slideshow, but the completion is counted on success and failure alike.
     */
    fun loadBlendSlides(slideShowId: String, callback: (slides: List<SlideShowDataModel.Slide>) -> Unit) {
        totalRequestsCount++

        API.instance().getSlideShow(slideShowId).enqueue(object: Callback<SlideShowDataModel> {

            override fun onResponse(call: Call<SlideShowDataModel>, response: Response<SlideShowDataModel>) {
                response.body()?.slideshow?.let { callback(it.slides) }

                checkAllRequestsCompleted()
            }

            override fun onFailure(call: Call<SlideShowDataModel>, t: Throwable) {
                t.printStackTrace()
                checkAllRequestsCompleted()
            }
        })
    }

    /**
     * The preview is added over this fragment with a back-stack entry, so the back button removes
     * only the preview.
     */
    fun showPicPreview(image: Bitmap) {
        val picPreviewFragment = PicPreviewFragment.newInstance()
        picPreviewFragment.parentFragmentTag = (TAG)
        picPreviewFragment.image = (image)
        picPreviewFragment.isInitRectEqualsDest = (true)


        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.fragment_container, picPreviewFragment, PicPreviewFragment.TAG)
                ?.addToBackStack(PicPreviewFragment.TAG)?.commit()
    }

    /**
     * Lays the feed out below the intro, blocks touches during its y animation, and ties toolbar
     * style, the Next button and the images position to scrolling.
     */
    fun setUpRecyclerView() {
        // Taps on the recycler's padding area open the slideshow when they land inside
        // leftSideContainer and the intro has slides. Tap coordinates are raw screen values.
        recyclerView.clickCallback = {
            if (isViewContains(leftSideContainer, it.rawX.toInt(), it.rawY.toInt()) && hasSlides) {
                runButtonOutAnim()

                showSlideShow()
            }
        }

        recyclerView.addOnItemTouchListener(object: RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) { }
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }
            // Returning true while the feed is animating takes every touch away from the rows and
            // from scrolling.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return isRecyclerViewAnimated()
            }
        })

        recyclerView.bottomGapDrawableId = R.drawable.canvas_bg_landscape
        // A top padding of 67% of the screen plus y at 33% keeps the first row off-screen until
        // makeFeedJump moves y to 0. For example, a 1920 px screen gives padding 1286 and y 633.6.
        recyclerView.setPadding(0, (Utils.screenHeight * 0.67f).roundToInt(), 0, 0)
        recyclerView.y = (Utils.screenHeight * 0.33f)

        linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager

        var recyclerViewGap = Utils.dpTopx(1000f)

        var recyclerViewTopPaddingPx = (Utils.screenHeight * 0.67f).roundToInt()

        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                // While the story page is open, scroll events are ignored entirely.
                if (isScrollLocked) {
                    return
                }

                Log.v("SCROLL", "offset: ${recyclerView.computeVerticalScrollOffset()} excent: ${recyclerView.computeVerticalScrollExtent()} range: ${recyclerView.computeVerticalScrollRange()}")

                super.onScrolled(recyclerView, dx, dy)

                if (isRecyclerViewAnimated()) {
                    return
                }

                checkToolBar(false)

                // For non-Tracing stages, Next appears when the last visible position reaches the
                // adapter's last item, or on any downward scroll of more than 1 px after an item
                // was tapped.
                val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition()
                if (currentStageObject?.stage?.type != "Tracing") {
                    if (adapter != null && lastVisibleItemPosition >= adapter!!.itemCount - 1) {
                        showNextButton()
                    }

                    if (dy > 1 && actionClicked) {
                        showNextButton()
                    }
                }

                // Row 0 is null once it is recycled off-screen. The images then stay where they
                // last were.
                val view: View? = linearLayoutManager.findViewByPosition(0)

                val locationOnScreen = IntArray(2)

                view?.getLocationInWindow(locationOnScreen)

                // Images follow the first feed item while it scrolls
                if (view != null && getImagesContainerInitialY() != -1f) {
                    imagesContainer.y = getImagesContainerInitialY() + locationOnScreen[1] + recyclerViewGap - recyclerViewTopPaddingPx
                }
            }
        })
    }

    /**
     * Past layout position 2 the toolbar gets its background and dark icons. Otherwise it is
     * transparent with white icons. Icons are restyled only when showBg or hideBg returns true, or
     * when forced.
     */
    fun checkToolBar(forced : Boolean) {
        val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
        if (firstVisibleItemPosition > 2) {
            showToolBar(forced)
        } else {
            hideToolBar(forced)
        }
    }

    /**
     * Builds a rectangle from the view's window location and its size, and tests the raw tap point
     * against it.
     */
    private fun isViewContains(view: View, rx: Int, ry: Int): Boolean {
        val locationOnScreen = IntArray(2)
        view.getCorrectLocationInWindow(locationOnScreen)
        val l = locationOnScreen[0]
        val t = locationOnScreen[1]
        val r = l + view.width
        val b = t + view.height

        return Rect(l, t, r, b).contains(rx, ry)
    }

    var hasSlides = false

    /**
     * Records whether the intro has slides and loads the matching play or shutter in-animation.
     * playImage stays hidden until startAnimations, so the animation is not seen before loading
     * ends.
     */
    fun setUpPlayButton(isButton: Boolean) {
        hasSlides = isButton

        val uriPlay = Uri.parse("asset:///tap_play_in.webp")
        val uriShutter = Uri.parse("asset:///tap_in.webp")
        val uri = if (hasSlides) uriPlay else uriShutter

        val controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .build()

        playImage.visibility = View.GONE
        playImage.controller = controller

        clickOverlay.setOnClickListener(overlayListener)
    }

    fun getOverlayListener(): (View) -> Unit {
        return overlayListener
    }

    /**
     * Screen stages forward every result to introNextAction. Other stages move the feed up only
     * after a finished animation and only once. Requires currentStageObject to be loaded.
     */
    fun onSlideShowResult(isBackButton: Boolean, isAnimFinished: Boolean) {

        if (isAnimFinished) {
            if (currentStageObject!!.stage.type == "Screen") {
                introNextAction?.invoke(this, isAnimFinished)
            } else {
                if (!isFeedVisible) {
                    makeFeedJump()
                }
            }
        } else {
            if (currentStageObject!!.stage.type == "Screen") {
                introNextAction?.invoke(this, isAnimFinished)
            }
        }
    }

    /**
     * The colour picker is offered only on the gallery stage. The slides come from the loaded
     * stage's intro, so this must not run before the stage response.
     */
    fun showSlideShow() {
        val shouldShowColorPicker = stageName == StageName.gallery

        (activity as MainActivity).runSlideViewer(id = "",
                slideShowName = SlideViewerFragment.SlideShowName.stageIntroSlideShow,
                inputSlides = currentStageObject!!.stage.intro.slides, addFragment = true)
    }

    /**
     * Animates the feed from 33% of the screen height to 0 with an elastic curve over 1 s,
     * blocking touches until it ends. It also centres the images in the top 67%: with a 1920 px
     * screen and a 600 px container, y becomes (1286.4 - 600) / 2 = 343.2.
     */
    fun makeFeedJump() {
        isFeedVisible = true

        clickOverlay.visibility = View.GONE

        setRecyclerViewAnimated(true)

        recyclerView.animate().y(0f).setDuration(1000).setInterpolator {
            it.getElasticOut()
        }.withEndAction {
            setRecyclerViewAnimated(false)
        }

        setImagesContainerInitialY((Utils.screenHeight * 0.67f - imagesContainer.layoutParams.height) / 2)

        imagesContainer.animate().y(getImagesContainerInitialY()).setDuration(500).setInterpolator(DecelerateInterpolator())
    }

    /**
     * Hides the button shadow for 1 s while the out-animation plays, then shows it again.
     */
    fun runButtonOutAnim() {
        btnPlayShadow.visibility = View.GONE
        playImage.postDelayed({ btnPlayShadow.visibility = View.VISIBLE }, 1000)

        val uriPlayOut = Uri.parse("asset:///tap_play_out.webp")
        val uriShutterOut = Uri.parse("asset:///tap_out.webp")
        val uriOut = if (hasSlides) uriPlayOut else uriShutterOut

        val controller = Fresco.newDraweeControllerBuilder()
                .setUri(uriOut)
                .setAutoPlayAnimations(true)
                .build()

        playImage.controller = controller
    }

    fun getOnItemClicked(): (Int) -> Unit {
        return onItemClicked
    }

    /**
     * Does nothing when no stage name was parsed from the arguments.
     */
    fun markStageViewed() {
        if (stageName != null) {
            AppConfig.setStageViewed(stageName!!, true)
        }
    }

    /**
     * Only a MainActivity host can show the dialog. The website button is added only when the
     * config has a buyNowLink for the current product, so the dialog may have no buttons. The open
     * is logged every time.
     */
    fun showBuyNowMessageBox(messageBody: Spanned) {
        if (activity !is MainActivity) {
            return
        }

        val buttons = ArrayList<DialogBoxFragment.DialogBoxButton>()
        val storeLink = AppConfig.getStringByPath("products/${AppConfig.currentProject?.product ?: ""}/buyNowLink")

        if (storeLink != null) {
            buttons.add(DialogBoxFragment.DialogBoxButton({
                AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.clickedGoToWebsite)

                val intent = Intent(activity, WebActivity::class.java)
                intent.putExtra("url", storeLink)
                activity!!.startActivity(intent)

            }).apply { setText("OrderOnOurWebsite".localized()) })
        }

        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.buyBoxOpened, hashMapOf(
                AnalyticsTypes.Parameter.productId to (AppConfig.currentProject?.product ?: ""),
                AnalyticsTypes.Parameter.screen to AnalyticsTypes.Screen.finishStage
        ))

        (activity as MainActivity).showDialogBox(body = messageBody, buttons = buttons.toTypedArray(), closeAction = { })
    }


    /**
     * Tries the store app's market URI first and falls back to the web page when no activity can
     * handle it.
     */
    fun openGooglePlay() {
        val appPackageName = activity?.packageName

        try {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                    )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
            )
        }

    }

    /**
     * Opens the story page for a tapped Inspiration action. If row 1 sits below the window top,
     * its distance is saved as recyclerDelta (row top at 400 gives 400), and the background is
     * shifted down to match. The story page's animation callbacks then drive fadeOutViews and
     * fadeInViews.
     */
    fun runStoryPage(item: Action, headerView: View?) {

        isScrollLocked = true

        val view = linearLayoutManager.findViewByPosition(1)

        recyclerDelta = 0
        recyclerBackground.translationY = 0f

        view?.let {
            val locationOnScreen = IntArray(2)
            view.getCorrectLocationInWindow(locationOnScreen)

            if (locationOnScreen[1] > 0) {
                lastRecyclerPosition = recyclerView.computeVerticalScrollOffset()

                recyclerDelta = locationOnScreen[1]
                recyclerBackground.translationY = recyclerDelta.toFloat()
            }
        }

        val fragment = StoryPageFragment.newInstance()
        if (recyclerDelta != 0) {
            // A non-zero delta means the feed will scroll during the transition, so the story page
            // is told to animate the toolbar as well.
            fragment.needToolBarAnimation = (true)
        }

        fragment.srcImage1 = (headerView?.findViewById(R.id.image1))
        fragment.srcImage2 = (headerView?.findViewById(R.id.image2))
        fragment.storyModel = (item)

        fragment.currentPalette = (currentPalette)
        fragment.blendSlides = (blendSlides)
        fragment.extraInstructionsKey = (currentStageObject?.stage?.colorPicker?.extraInstructionsKey ?: "")

        fragment.animationStartCallback = { fadeOutViews() }
        fragment.animationReverseStartCallback = { fadeInViews() }

        // Added without a back-stack entry, unlike the picture preview.
        activity?.supportFragmentManager
                ?.beginTransaction()
                ?.add(R.id.fragment_container, fragment, StoryPageFragment.TAG)
                ?.commit()
    }

    /**
     * With a saved delta, the background slides up to 0 while the feed scrolls by the delta and
     * fades out over 333 ms. For example, offset 200 with delta 400 scrolls to 600. Without a
     * delta, the feed just fades from 1 to 0.
     */
    fun fadeOutViews() {

        recyclerBackground.visibility = View.VISIBLE
        bottomBar.animate().alpha(0f).setDuration(200)

        if (recyclerDelta != 0) {
            recyclerBackground.animate().translationY(0f).setDuration(333)

            animateRecycler(lastRecyclerPosition + recyclerDelta, 0f)

        } else {
            recyclerView.alpha = 1f
            recyclerView.animate().alpha(0f).setStartDelay(0L).setDuration(333).setInterpolator(LinearInterpolator())

            Log.v(TAG, "animating recycler ALPHA to 0")
        }
    }

    /**
     * The bottom bar is faded back in only if it had slid in before (translationY 0). The
     * background is hidden again once the feed has returned.
     */
    fun fadeInViews() {

        if (bottomBar.translationY == 0f) {
            bottomBar.animate().alpha(1f).setDuration(200)
        }

        if (recyclerDelta != 0) {
            animateRecycler(lastRecyclerPosition, 1f)

            recyclerBackground.animate().translationY(recyclerDelta.toFloat()).setDuration(333).withEndAction {
                recyclerBackground.visibility = View.GONE
            }

        } else {

            // The zero-delta path waits 333 ms before the 333 ms fade-in, so the feed reappears
            // after the story page's reverse animation has had time to start.
            recyclerView.alpha = 0f
            recyclerView.animate().alpha(1f).setStartDelay(333).setDuration(333).setInterpolator(LinearInterpolator()).withEndAction{
                recyclerBackground.visibility = View.GONE
            }

            Log.v(TAG, "animating recycler ALPHA to 1")
        }
    }

    /**
     * Animates the feed's scroll position to dest through ScrollYProperty and its alpha together,
     * over 333 ms. The local alpha holder shadows the alpha parameter from this line on.
     */
    fun animateRecycler(dest: Int, alpha: Float) {
        Log.v(TAG, "animating recycler SCROLL ${dest}, alpha: $alpha")

        val scroll = PropertyValuesHolder.ofInt(ScrollYProperty(true), dest)
        val alpha = PropertyValuesHolder.ofFloat("alpha", alpha)

        val anim = ObjectAnimator.ofPropertyValuesHolder(recyclerView, scroll, alpha)
        anim.duration = 333
        anim.start()
    }

    fun loadImages() {
        // Returns when the stage is missing or the fragment is detached, since the adapter needs
        // the activity.
        if (currentStageObject == null || activity == null || currentStageObject?.stage == null) {
            return
        }

        // Screen stages get no feed adapter and show only the intro.
        if (currentStageObject!!.stage.type != "Screen") {
            adapter = StageFeedAdapter(ArrayList(currentStageObject!!.stage.feed.actions), currentStageObject!!.stage.feed.title, activity!!)
            adapter?.clickListener = (onItemClicked)

            recyclerView.adapter = adapter
        }

        // The play button is used when the intro has at least one slide, and the shutter button
        // otherwise.
        setUpPlayButton(currentStageObject!!.stage.intro.slides.size > 0)

        if (currentStageObject!!.stage.intro.media.duration != "") {
            videoTime.text = currentStageObject!!.stage.intro.media.duration
            videoTime.visibility = View.VISIBLE
        }

        // The title URL's .png is swapped for .webp, and the view is sized to the decoded image.
        // The thumbnail keeps its layout size.
        loadImage(currentStageObject!!.stage.intro.title.replace(".png", ".webp"), titleImage, true)

        loadImage(currentStageObject!!.stage.intro.media.thumbnail, thumbnailImage, false)
    }

    /**
     * Sets the view's layout size to the image's pixel size and matching aspect ratio. For
     * example, a 600x200 image gives ratio 3.0. A null info changes nothing.
     */
    fun updateViewSize(imageInfo: ImageInfo?, draweeView: SimpleDraweeView) {
        if (imageInfo != null) {
            draweeView.layoutParams.width = imageInfo.width
            draweeView.layoutParams.height = imageInfo.height
            draweeView.setAspectRatio(imageInfo.width / imageInfo.height.toFloat())
        }
    }

    /**
     * Decodes the image through the pipeline and delivers it on the main thread. endAction runs
     * only for a non-null bitmap, before the data source is closed; failures close the source
     * without calling endAction.
     */
    fun loadImage(url: String, endAction: ((image: Bitmap) -> Unit)? = null) {

        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build()

        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this)

        val dataSubscriber = object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                if (endAction != null && bitmap != null) {
                    endAction(bitmap)
                }

                dataSource.close()
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                (activity as? MainActivity)?.hideLoading()
                dataSource.close()
            }
        }

        dataSource.subscribe(dataSubscriber, UiThreadImmediateExecutorService.getInstance())
    }

    /**
     * Loads the URL into the view with autoplay. On the final image, optionally sizes the view to
     * it, and limits animated images to a loop count of 1.
     */
    fun loadImage(url: String, draweeView: SimpleDraweeView, wrapContent: Boolean = false) {

        val controllerListener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                if (wrapContent) {
                    updateViewSize(imageInfo, draweeView)
                }

                // Animated images play only once
                if (animatable is AnimatedDrawable2) {
                    animatable.animationBackend = LoopCountModifyingBackend(animatable.animationBackend, 1)
                }
            }

            override fun onFailure(id: String?, throwable: Throwable?) {
                throwable?.printStackTrace()
            }
        }

        val controller = Fresco.newDraweeControllerBuilder()
                .setUri(url)
                .setControllerListener(controllerListener)
                .setAutoPlayAnimations(true)
                .build()

        draweeView.controller = controller
    }

    /**
     * A detached fragment returns without counting, so no completion is recorded. Equality, not
     * >=, triggers startAnimations, so it runs at most once per count.
     */
    fun checkAllRequestsCompleted() {
        if (activity == null) return

        requestsCompleted++
        if (requestsCompleted == totalRequestsCount) {
            (activity as MainActivity).hideLoading()
            startAnimations()
        }
    }

    fun isNextButtonShowing(): Boolean {
        return isNextButtonShowing
    }

    fun setNextButtonShowing(isNextButtonShowing: Boolean) {
        this.isNextButtonShowing = isNextButtonShowing
    }

    fun isNextButtonHiding(): Boolean {
        return isNextButtonHiding
    }

    fun setNextButtonHiding(isNextButtonHiding: Boolean) {
        this.isNextButtonHiding = isNextButtonHiding
    }

    /**
     * Starts the slide-in only when the Next button is enabled, not already sliding in, and not
     * fully visible. A running hide is cancelled first. The showing flag clears when the 1 s
     * elastic animation ends.
     */
    fun showNextButton() {
        if (!hasNextButton) {
            return
        }

        if (!isNextButtonShowing && bottomBar.alpha != 1f) {
            isNextButtonShowing = true

            if (isNextButtonHiding) {
                bottomBar.clearAnimation()
                isNextButtonHiding = false
            }

            bottomBar.animate().alpha(1f).translationY(0f).setDuration(1000).setInterpolator {
                it.getElasticOut()
            }.withEndAction { setNextButtonShowing(false) }
        }
    }

    /**
     * Switches the toolbar to its background with dark icons, adding the extra buttons enabled for
     * this stage.
     */
    fun showToolBar(forced: Boolean = false) {
        if ((toolBarView.showBg(ToolBarView.ANIMATION_TRANSITION)) || forced) {

            if (showOriginalImageButton) {
                toolBarView.showOriginalImageButton()
            }

            if (showColorPickerButton) {
                toolBarView.showColorPickerButton()
            }

            toolBarView.showBlackHelpButton()

            if (canGoBack) {
                toolBarView.showBlackBackButton()
            }
            toolBarView.showBlackMenuButton()

        }
    }

    /**
     * Mirrors showToolBar: transparent toolbar, white icons, extra buttons hidden.
     */
    fun hideToolBar(forced: Boolean = false) {
        if ((toolBarView.hideBg(ToolBarView.ANIMATION_TRANSITION)) || forced) {

            if (showOriginalImageButton) {
                toolBarView.hideOriginalImageButton()
            }

            if (showColorPickerButton) {
                toolBarView.hideColorPickerButton()
            }

            toolBarView.showWhiteHelpButton()

            if (canGoBack) {
                toolBarView.showWhiteBackButton()
            }
            toolBarView.showWhiteMenuButton()
        }

    }

    /**
     * Runs once all requests finish. Screen stages drop the bottom bar background and use white
     * Next text. With needSkipJump, Screen stages keep the thumbnail at 0.9 scale and show Next,
     * while other stages jump the feed instantly at full scale. Without it, the thumbnail grows
     * from 0.9 to 1 over 1 s as it fades in.
     */
    fun startAnimations() {
        playImage.postDelayed({ btnPlayShadow.visibility = View.VISIBLE }, 1000)
        playImage.visibility = View.VISIBLE
        thumbContainer.alpha = 0f

        if (currentStageObject!!.stage.type == "Screen") {
            bottomBarBg.visibility = View.GONE
            nextButton.setTextColor(Color.WHITE)
        }

        if (needSkipJump) {
            if (currentStageObject!!.stage.type == "Screen") {
                thumbContainer.scaleX = 0.9f
                thumbContainer.scaleY = 0.9f
                showNextButton()

            } else {
                skipFeedJump()
            }

        } else {

            thumbContainer.scaleX = 0.9f
            thumbContainer.scaleY = 0.9f
        }

        thumbContainer.animate().alpha(1f).setDuration(500).withStartAction {

            if (!needSkipJump) {
                thumbContainer.animate().scaleX(1f).scaleY(1f).setDuration(1000)
            }
        }

        backgroundOverlay.visibility = View.GONE

        // Records that this stage's intro was shown, using the possibly null stageName.
        AppConfig.setStageShowed(stageName, true)
    }

    /**
     * Immediate version of makeFeedJump: the feed is placed at the top and faded in over 500 ms,
     * and the images are put at the same centred y without animation.
     */
    fun skipFeedJump() {
        isFeedVisible = true

        clickOverlay.visibility = View.GONE

        recyclerView.y = 0f
        recyclerView.alpha = 0f
        recyclerView.animate().alpha(1f).setDuration(500)

        setImagesContainerInitialY((Utils.screenHeight * 0.67f - imagesContainer.layoutParams.height) / 2)

        imagesContainer.y = getImagesContainerInitialY()
    }

    /**
     * On Tracing stages, leaving through Next shows the skip message box instead, unless the user
     * already skips the trace tutorial. The back button always closes.
     */
    fun closeStage(isBackButton: Boolean) {
        if (currentStageObject?.stage?.type == "Tracing") {
            if (UserSettingsModel.getUserSettings()?.skipLearnToTrace != true && !isBackButton) {
                (activity as MainActivity).showSkipMessageBox()
                return
            }
        }

        closingCallback?.invoke(this, isBackButton, false)

        runClosingAnimation(isBackButton)
    }

    /**
     * Fades the root view over 500 ms, then sends the final callback and removes this fragment.
     * Any exception from either step is printed rather than thrown.
     */
    fun runClosingAnimation(isBackButton: Boolean) {
        rootView.animate().alpha(0f).setDuration(500).withEndAction {
            try {
                closingCallback?.invoke(this, isBackButton, true)

                activity?.supportFragmentManager
                        ?.beginTransaction()
                        ?.remove(this)
                        ?.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Requests the palette for the current kit's tube set using the stage's colour space, max
     * blends and max ratio (empty or 0 when absent). It counts as one request whatever the
     * outcome, and an unsuccessful response leaves currentPalette unchanged.
     */
    fun loadTubeSet() {
        val tubeSet = UserSettingsModel.getCurrentKit()?.tubeSet ?: ""
        val colorsUrl = "https://" + AppConfig.getStringByPath("colorsBaseUrl") + "/tubeset/$tubeSet/colors"

        totalRequestsCount++

        API.instance().getTubeSet(colorsUrl,
                currentStageObject?.stage?.colorPicker?.colorSpace ?: "",
                currentStageObject?.stage?.colorPicker?.maxBlends ?: 0,
                currentStageObject?.stage?.colorPicker?.maxRatio ?: 0).enqueue(object : Callback<ColorPaletteDataModel> {
            override fun onResponse(call: Call<ColorPaletteDataModel>, response: Response<ColorPaletteDataModel>) {
                if (response.isSuccessful) {
                    currentPalette = response.body()
                    currentPalette?.stageName = stageName?.name ?: "unknown"
                    // Keep only colors mixed from at most two single parts
                    currentPalette?.colors = currentPalette?.colors?.filter { color ->
                        var hasPart2 = false

                        for (ratioObject in color.ratios) {
                            if (ratioObject.part != 1) {
                                hasPart2 = true
                            }
                        }

                        !hasPart2 && color.ratios.size <= 2
                    } ?: listOf()

                    // Every kept colour gets rotation -1.
                    currentPalette?.colors?.forEach { color ->
                        color.rotation = -1f
                    }
                }

                checkAllRequestsCompleted()
            }

            override fun onFailure(call: Call<ColorPaletteDataModel>, t: Throwable) {
                Log.w(TAG, t.message.orEmpty())

                checkAllRequestsCompleted()
            }

        })
    }

    /**
     * Closes with isBackButton true when going back is allowed, and always returns false.
     */
    override fun onBackPressed(): Boolean {
        if (canGoBack) {
            closeStage(true)
        }

        return false
    }


    /**
     * Passes every call to the wrapped backend except the loop count, which is fixed at
     * mLoopCount.
     */
    inner class LoopCountModifyingBackend(animationBackend: AnimationBackend?, private val mLoopCount: Int)
        : AnimationBackendDelegate<AnimationBackend>(animationBackend) {

        override fun getLoopCount(): Int {
            return mLoopCount
        }
    }

    /**
     * Arguments are parsed with valueOf, so the STAGE_NAME argument must be the constant's name
     * (for example paintingGalleryImages), not its path.
     */
    enum class StageName(val path: String) {
        gallery("gallery"),
        baseLayer("baseLayer"),
        paintingPersonalPhotos("paint/inspiration"),
        paintingGalleryImages("paint/predefined"),
        finalTouches("finalTouches"),
        traceFeed("traceFeed"),
        traceFeedForEvents("traceFeedForEvents")
    }

    companion object {

        val STAGE_SKIP = "000000000000000000000000"

        val STAGE_ID = "STAGE_ID"
        val HAS_NEXT_BUTTON = "HAS_NEXT_BUTTON"
        val CLOSING_CALLBACK = "CLOSING_CALLBACK"
        val STAGE_NAME = "STAGE_NAME"
        val AMPLITUDE_NAME = "AMPLITUDE_NAME"
        val INTRO_NEXT_ACTION = "INTRO_NEXT_ACTION"
        val CAN_GO_BACK = "CAN_GO_BACK"
        val IS_STAGE_STATUS_NEW = "IS_STAGE_STATUS_NEW"

        val TAG = "STAGE_FRAGMENT"

        /**
         * Packs the arguments read by onCreate. Callbacks are stored through a cast to
         * Serializable, and null callbacks are left out so onCreate reads them back as null.
         */
        fun newInstance(stageId: String,
                        hasNextButton: Boolean,
                        closingCallback: ((fragment: Fragment, isBackButton: Boolean, isAnimFinished: Boolean) -> Unit)?,
                        stageName: String,
                        amplitudeName: String,
                        introNextAction: ((fragment: Fragment, isAnimFinished: Boolean) -> Unit)?,
                        canGoBack : Boolean,
                        isStageStatusNew: Boolean) : StageFragment {
            val fragment = StageFragment()

            val bundle = Bundle()

            bundle.putString(STAGE_ID, stageId)
            bundle.putBoolean(HAS_NEXT_BUTTON, hasNextButton)

            if (closingCallback != null) {
                bundle.putSerializable(CLOSING_CALLBACK, closingCallback as Serializable)
            }

            bundle.putString(STAGE_NAME, stageName)
            bundle.putString(AMPLITUDE_NAME, amplitudeName)

            if (introNextAction != null) {
                bundle.putSerializable(INTRO_NEXT_ACTION, introNextAction as Serializable)
            }

            bundle.putBoolean(CAN_GO_BACK, canGoBack)
            bundle.putBoolean(IS_STAGE_STATUS_NEW, isStageStatusNew)

            fragment.arguments = bundle

            return fragment
        }
    }
}
