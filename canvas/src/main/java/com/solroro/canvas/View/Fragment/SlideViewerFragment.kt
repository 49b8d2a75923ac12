/*
 * Shows a swipeable slideshow of image, video, promotion and AR slides in a horizontal
 * RecyclerView that snaps one card at a time, with page dots, a video seek bar and a Next button
 * that appears on the last slide. onCreateView wires the views and listeners, then getSlides
 * builds the slide list from passed-in data or a server call. Any AR images are downloaded one by
 * one before addItemsToAdapter fills the adapter. Two snap listeners drive the rest: the
 * scroll-time one tracks currentSlide and places the shared ARControllerView over the AR card, and
 * the idle one updates the dots, autoplay, fades and the Next button. Snap positions are one
 * higher than slide indices throughout, and closeSlideViewer reports the result to the activity
 * before removing the fragment after a fade.
 */
package com.solroro.canvas.View.Fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.Adapter.SlideAdapter
import com.solroro.canvas.SolroroApp
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.CustomListener.SnapOnScrollListener
import com.solroro.canvas.Utils.Extensions.OnSnapPositionChangeListener
import com.solroro.canvas.Utils.Extensions.ScrollXProperty
import com.solroro.canvas.Utils.Extensions.attachSnapHelperWithListener
import com.solroro.canvas.Utils.Extensions.findViewByIncrementedPosition
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Extensions.minWidthScaled
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.IActivity
import com.solroro.canvas.View.Layout.ARControllerView
import com.solroro.canvas.View.Layout.NextButton
import com.solroro.canvas.View.Layout.ToolBarView
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList
import java.util.HashMap

/**
 * The host activity is cast to IActivity, AppCompatActivity and, for the original image button,
 * MainActivity. closeSlideViewer removes this fragment through the activity's support fragment
 * manager.
 */
class SlideViewerFragment : Fragment(), BaseFragment {

    companion object {
        val TAG = "SLIDE_VIEWER_FRAGMENT"

        fun newInstance() = SlideViewerFragment()
    }

    /**
     * The chosen constant is passed to AppConfig and to the activity callbacks, and it is saved by
     * its enum name in onSaveInstanceState, so renaming a constant stops saved state from
     * restoring it. expPaperSlideShow also switches the AR view to paper mode and keeps the
     * original image button.
     */
    enum class SlideShowName {
        learnToSketch,
        learnToTraceForEvents,
        stageIntroSlideShow,
        paintingScreen,
        learnToSketchStageItem,
        expPaperHowItWork,
        expPaperSlideShow,
        simpleSlideShow
    }

    // region Fields
    var touchesEnabled = true
    /**
     * The caller sets this before the fragment is added. onCreateView copies it into realId, and a
     * restore overwrites it from the saved bundle.
     */
    var slideShowId = ""
    var realId = ""
    var realName = ""
    lateinit var rootView: View
    lateinit var layoutManager: LinearLayoutManager
    lateinit var snapHelper: SnapHelper
    /**
     * Created in onCreateView and null before that, which is why the callbacks reach it through
     * safe calls.
     */
    var adapter: SlideAdapter? = null
    var pageCircles = arrayListOf<ImageView>()
    /**
     * Filled by fillSlides in input order and then handed to the adapter. One page dot is created
     * per entry, so dot index equals slide index.
     */
    var slides = arrayListOf<SlideAdapter.Slide>()
    /**
     * Kept so that animateToNextSlide can tell the idle snap listener where a programmatic scroll
     * ended. onDestroyView clears it.
     */
    var idleListener: SnapOnScrollListener? = null
    /**
     * Adapter index of the slide under the snap point, which is the snap position minus one. It
     * updates during the scroll, not only once the list settles.
     */
    var currentSlide = 0
    var initRecyclerOffset = 0
    var slideShowName: SlideShowName? = null
    var inputSlides: ArrayList<SlideShowDataModel.Slide>? = null
    var palette: ColorPaletteDataModel? = null

    var playerFragment: SimplePlayerFragment? = null

    /**
     * Set once the scroll-time listener reports any slide after the first.
     */
    var wasSlideChanged = false

    /**
     * Set when state is saved and cleared in onResume. While set, onDestroyView does not commit a
     * removal of the player fragment; the restored instance removes the restored player in
     * onCreateView.
     */
    var wasOnSaveInstanceStateCalled = false

    /**
     * These show/hide flag pairs let the show and hide methods ignore repeated calls while their
     * fade runs. Starting one direction resets the other flag.
     */
    var isSeekBarShowing = false
    var isSeekBarHiding = false
    var isNextButtonShowing = false
    var isNextButtonHiding = false

    var videosCount = 0

    /**
     * False while the code sets the progress itself, so onProgressChanged seeks the video only for
     * changes the user makes.
     */
    var needSeek = false

    /**
     * Set only when the slideshow is a single Video slide. In that case no dots are built and the
     * video plays in a SimplePlayerFragment inside fullFrame.
     */
    var isFullScreen = false

    var arImagesCount = 0

    var arImagesDownloaded = 0

    /**
     * Index of the ColorPicker slide, or -1 when there is none. If several exist, the last one
     * wins. Blend slides are inserted right after it, and closeSlideViewer checks it against -1.
     */
    var colorPickerPosition = -1

    /**
     * Last image slide reached by the idle snap. The delayed auto-fade runs only if this still
     * equals currentSlide, so a timer left over after the user moves on does nothing.
     */
    var lastImageSlide = 0

    var wasColorPickerColorClicked = false

    var extraInstructionsKey: String = ""

    var hasBackButton = true

    var isArViewScalingNow = false
    /**
     * The scale the AR view uses while it sits inside its card, equal to card width over screen
     * width. The collapse animation in initArView returns to this value.
     */
    var destArViewScale = 1f

    /**
     * Slides to insert after the color picker, keyed by the ratio string from the blend callback.
     * A missing key inserts an empty list.
     */
    var blendSlides: HashMap<String, MutableList<SlideAdapter.Slide>>? = null

    var showFullScreenVideo = false
    // endregion

    // region Views
    var arUrl: String? = null
    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var nextButton: NextButton
    lateinit var bottomBar: RelativeLayout
    lateinit var circlesContainer: LinearLayout
    lateinit var pageIndicatorContainer: FrameLayout
    lateinit var seekBar: SeekBar
    lateinit var rootLt: RelativeLayout
    lateinit var backButton: ImageView
    lateinit var toolBar: RelativeLayout
    lateinit var fullFrame: FrameLayout
    lateinit var skipButton: View
    lateinit var originalImageButton: ImageView
    var hasSkipButton = false
    // endregion

    var arSlideNumber = -2

    /**
     * True while the AR view is expanded to full screen. onBackPressed and fadeInCircles both
     * check it.
     */
    var isArShowing = false

    var arView: ARControllerView? = null

    var isClosing = false

    var isBackAnimationRunning = false

    var isBackButtonX = false

    var isTapEvent = false

    /**
     * Placeholder image of the AR card that was last overlaid. It fades back in whenever the AR
     * view fades out.
     */
    var lastPlaceHolder: View? = null

    /**
     * AR slides whose image has not been downloaded yet, processed from the head by
     * startSlidesQueue.
     */
    var loadSlidesQueue: ArrayList<SlideAdapter.Slide> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_slide_viewer, container, false)
        // realId starts as the id given by the caller. getSlides replaces it, and realName, with
        // the server values when slides are fetched.
        realId = slideShowId

        // On recreation the fragment manager may have restored a SimplePlayerFragment. It is
        // removed here so that addItemsToAdapter can add a fresh one, and the values written by
        // onSaveInstanceState are read back.
        savedInstanceState?.let {
            val fr = activity?.supportFragmentManager?.findFragmentByTag(SimplePlayerFragment.TAG)
            if (fr is SimplePlayerFragment) {
                playerFragment = fr
            }
            if (playerFragment != null) {
                activity?.supportFragmentManager?.beginTransaction()?.remove(playerFragment!!)?.commit()
            }
            slideShowId = it.getString("slideShowId") ?: ""
            try {
                // A saved empty name makes valueOf throw. The catch only logs, so slideShowName
                // stays null.
                slideShowName = SlideShowName.valueOf(it.getString("slideShowName") ?: "")
            } catch (e: Exception) {
                Log.w(TAG, "slideshow id: $slideShowId without name on resume")
            }
            isBackButtonX = it.getBoolean("isBackButtonX", isBackButtonX)
            hasSkipButton = it.getBoolean("hasSkipButton", hasSkipButton)
            try {
                // A missing key yields null, which the cast to a non-null list rejects. The catch
                // leaves inputSlides unchanged, and getSlides then fetches the slides from the
                // server.
                inputSlides = it.getSerializable("inputSlides") as ArrayList<SlideShowDataModel.Slide>
            } catch (e: Exception) {
                Log.w(TAG, "input slides empty")
            }
        }

        (activity as IActivity).showLoading()
        recyclerView = rootView.findViewById(R.id.recycler_view)
        nextButton = rootView.findViewById(R.id.next_button)
        bottomBar = rootView.findViewById(R.id.bottombar)
        circlesContainer = rootView.findViewById(R.id.circles_container)
        pageIndicatorContainer = rootView.findViewById(R.id.page_indicator_container)
        seekBar = rootView.findViewById(R.id.seek_bar)
        rootLt = rootView.findViewById(R.id.root_lt)
        backButton = rootView.findViewById(R.id.btn_back)
        toolBar = rootView.findViewById(R.id.toolbar)
        skipButton = rootView.findViewById(R.id.btn_skip)
        fullFrame = rootView.findViewById(R.id.full_frame)
        originalImageButton = rootView.findViewById(R.id.btn_original_image)

        // Only the experience paper slideshow records its id in AppConfig and keeps the original
        // image button visible.
        if (slideShowName == SlideShowName.expPaperSlideShow) {
            AppConfig.setLastExperienceSlideShowId(slideShowId)
        } else {
            originalImageButton.visibility = View.GONE
        }

        // Shows a copy of the current gallery image at medium thumbnail size in PicPreviewFragment,
        // on the UI thread. The loading is hidden on success and on failure. The non-null assertion
        // requires AppConfig to hold a current image when the button is tapped.
        originalImageButton.setOnClickListener {
            (activity as MainActivity).showLoading()
            loadImage(AppConfig.getCurrentImage()!!.getThumbnail(GalleryItemDataModel.ThumbnailSize.med, true), {
                val copy = it.copy(it.config ?: Bitmap.Config.ARGB_8888, false)
                activity?.runOnUiThread {
                    (activity as? MainActivity)?.hideLoading()
                    showPicPreview(copy)
                }
            }, { (activity as? MainActivity)?.hideLoading() })
        }
        skipButton.visibility = if (hasSkipButton) View.VISIBLE else View.GONE

        toolBar.layoutParams.height = Utils.calculateMinWidthScaledValue(120)
        skipButton.setOnClickListener {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.slideViewerSkipped, hashMapOf(
                    AnalyticsTypes.Parameter._name to realName,
                    AnalyticsTypes.Parameter.id to realId))
            (activity as IActivity).slideShowSkipButtonPressed(slideShowName)
        }
        backButton.setOnClickListener {
            onBackPressed()
        }
        nextButton.setOnClickListener {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.slideViewerFinished, hashMapOf(
                    AnalyticsTypes.Parameter._name to realName,
                    AnalyticsTypes.Parameter.id to realId))
            goNext()
        }
        (seekBar.layoutParams as RelativeLayout.LayoutParams).width = Math.round(Utils.getScreenWidth() * 0.6f)
        seekBar.alpha = 0f
        seekBar.visibility = View.GONE
        nextButton.visibility = View.GONE
        bottomBar.layoutParams.height = Utils.getBottomBarHeight()
        nextButton.setText("NEXT".localized())
        // The adapter gets the screen height minus a scaled 230 as its slide height.
        adapter = SlideAdapter(activity as AppCompatActivity, Utils.getScreenHeight() - Utils.calculateMinWidthScaledValue(230))
        // When the action button is pressed, touches stay blocked for one second.
        // animateToNextSlide then runs with no extra start delay, and its scroll-end listener
        // turns touches back on.
        adapter?.actionButtonClicked = {
            touchesEnabled = false
            Handler().postDelayed({
                animateToNextSlide(0)
            }, 1000)
        }
        adapter?.extraInstructionsKey = (extraInstructionsKey)
        adapter?.palette = (palette)
        // Any blend tap marks the color picker as used, which closeSlideViewer reports. New blend
        // slides are inserted only when wasBack is true.
        adapter?.blendClicked = { ratio, wasBack ->
            wasColorPickerColorClicked = true
            if (wasBack) {
                insertBlendSlidesForColorPicker(ratio)
            }
        }
        // onProgressChanged also fires for programmatic progress changes, so needSeek decides
        // whether the change is forwarded to the video.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (needSeek) {
                    adapter?.videoSeekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // A horizontal list combined with PagerSnapHelper makes exactly one card settle, centred,
        // after each fling.
        layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        snapHelper = PagerSnapHelper()
        recyclerView.layoutManager = layoutManager
        snapHelper.attachToRecyclerView(recyclerView)
        // Returning true from onInterceptTouchEvent hands the gesture to this listener, and its
        // onTouchEvent does nothing. So while touchesEnabled is false, swipes and taps on cards
        // are swallowed during programmatic animations.
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return !touchesEnabled
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
        recyclerView.adapter = adapter
        // Tapping the AR card expands the camera view to full screen by resetting translation and
        // scale to 1 after a 500 ms delay. This happens only when the AR view is fully faded in
        // and touches are enabled. Detection, zoom and touch handling turn on, and touches
        // unblock, when the animation ends.
        adapter?.arClickCallback = {
            if (arView?.alpha == 1f && touchesEnabled) {
                isArShowing = true
                arView?.cameraView?.isShowing = true
                skipButton.visibility = View.GONE
                pageIndicatorContainer.animate().alpha(0f).setDuration(200).startDelay = 0
                arView?.resumePreview()
                touchesEnabled = false
                arView!!.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).setStartDelay(500).setDuration(500).setInterpolator(DecelerateInterpolator()).withEndAction {
                    arView!!.resumeDetection()
                    arView!!.isZoomEnabled = true
                    arView!!.setIsHandleTouches(true)
                    touchesEnabled = true
                }
            }
        }
        // A playback position of -1 means resume and hide the bar. Any other value is the paused
        // position to show on the bar, which is sized from the tapped slide's tempWidth or, if
        // that is missing, the window width.
        adapter?.videoClickCallback = { slidePosition: Int, videoPlaybackPosition: Int ->
            when (videoPlaybackPosition) {
                -1 -> {
                    adapter?.playCurrentPlayer()
                    hideSeekBar()
                }
                else -> {
                    adapter?.pauseCurrentPlayer()
                    showSeekBar(adapter?.getItemAtIndex(slidePosition)?.tempWidth
                            ?: Utils.getWindowWidth())
                    // needSeek is off around this assignment so that onProgressChanged does not
                    // send the same position back to the player as a seek.
                    needSeek = false
                    seekBar.progress = videoPlaybackPosition
                    needSeek = true
                }
            }
        }
        // When a video ends, the next card and the dots fade in, just as after an image slide's
        // timer.
        adapter?.videoEndCallback = {
            tryFadeInNextSlide()
            fadeInCircles()
        }
        // This listener fires once scrolling settles. Its reference is kept so that
        // animateToNextSlide can sync its snap position after a programmatic scroll.
        idleListener = recyclerView.attachSnapHelperWithListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE, object : OnSnapPositionChangeListener {
            override fun onSnapPositionChange(pos: Int) {
                onSnapPositionChangedIdle(pos)
            }
        })
        // This listener fires as soon as the snap target changes mid-swipe. That lets currentSlide
        // and the AR overlay follow the finger before the list settles.
        recyclerView.attachSnapHelperWithListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, object : OnSnapPositionChangeListener {
            override fun onSnapPositionChange(position: Int) {
                // Snap positions are one ahead of slide indices, so position 3 is slide 2. The
                // same shift appears in onSnapPositionChangedIdle and animateToNextSlide.
                val pos = position - 1
                if (pos > 0) {
                    wasSlideChanged = true
                }
                currentSlide = pos
                val slide = adapter?.getItemAtIndex(currentSlide)
                // For an AR slide, the single shared AR view takes the slide's bitmap and opacity,
                // shrinks to the card's width and fades in over the card's placeholder. Zoom stays
                // off until the idle handler or a tap expands it.
                if (slide != null && slide.type == "AR") {
                    layoutManager.findViewByIncrementedPosition(currentSlide)?.let { baseView ->
                        baseView.findViewById<View>(R.id.root_lt)?.let { cardView ->
                            arView?.clearAnimation()

                            arView?.resumePreview()
                            arView?.setBitmapAndReset(slide.bitmap)
                            arView?.setImageOpacity(slide.opacity)
                            // For example, a 900 px card on a 1080 px screen gives a scale of
                            // about 0.833. Because the pivot is at the screen centre, the scaled
                            // view is centred like the card.
                            destArViewScale = cardView.width.toFloat() / Utils.getScreenWidth()
                            arView?.scaleX = destArViewScale
                            arView?.scaleY = destArViewScale
                            arView?.alpha = 0f
                            arView?.visibility = View.VISIBLE
                            arView?.updateCameraPreviewFixedSize()
                            lastPlaceHolder = cardView.findViewById(R.id.placeholder_image)
                            lastPlaceHolder?.animate()?.alpha(0f)?.setDuration(500)
                            arView?.animate()?.alpha(1f)?.setDuration(500)
                            arView?.isZoomEnabled = false
                            arSlideNumber = currentSlide
                        }
                    }
                } else {
                    // hide ar camera
                    arView?.clearAnimation()
                    arView?.pauseCamera()
                    // The placeholder is restored only if the AR view was at least partly visible.
                    // arSlideNumber returns to its starting value of -2 once the fade ends.
                    if (arView != null && lastPlaceHolder != null && arView!!.alpha > 0f) {
                        lastPlaceHolder?.animate()?.alpha(1f)?.setDuration(500)
                    }
                    arView?.animate()?.alpha(0f)?.setDuration(500)?.withEndAction {
                        arSlideNumber = -2
                    }
                }
                // Every slide change pauses the current video and hides its seek bar.
                adapter?.pauseCurrentPlayer()
                hideSeekBar()
                Log.v("recycler_position", position.toString())
            }
        })
        // Runs on every scroll step. It keeps the AR view aligned with its card unless the view is
        // expanding, and fades the incoming card from INIT_SLIDE_ALPHA toward full alpha.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val cardView = layoutManager.findViewByIncrementedPosition(currentSlide)?.findViewById<View>(R.id.root_lt)
                if (!isArViewScalingNow) { // обычный свайп, с AR ничего не случилось
                    val arCardView = layoutManager.findViewByIncrementedPosition(arSlideNumber)?.findViewById<View>(R.id.root_lt)
                    if (arCardView != null) {
                        val loc = IntArray(2)
                        arCardView.getLocationInWindow(loc)
                        // The margin is the gap to the left of a centred card, so a centred card
                        // gives x = 0. With a 1080 px screen and a 900 px card the margin is 90: a
                        // card at window x 90 gives 0, and a card at -400 gives -490.
                        val charmanderMagicMargin = (Utils.getScreenWidth() - arCardView.width) / 2
                        arView?.x = (loc[0] - charmanderMagicMargin).toFloat()
                    }
                }
                if (cardView != null) {
                    val cardViewMarginParams = cardView.layoutParams as ViewGroup.MarginLayoutParams
                    val left = (Utils.getScreenWidth() - cardView.width) / 2
                    val loc = IntArray(2)
                    cardView.getLocationInWindow(loc)
                    val slidePos: Int
                    // If the current card has moved left of its centred spot, the user is pulling
                    // in the next slide. Otherwise the neighbour is the previous slide.
                    if (loc[0] < left) {
                        slidePos = currentSlide + 1
                    } else {
                        slidePos = currentSlide - 1
                    }
                    val preView = layoutManager.findViewByIncrementedPosition(slidePos)?.findViewById<View>(R.id.root_lt)
                    preView?.let { nextcCardView ->
                        val nextCardViewMarginParams = preView.layoutParams as ViewGroup.MarginLayoutParams
                        val nextLeft = (Utils.getScreenWidth() - nextcCardView.width) / 2
                        val nextRight: Int
                        if (slidePos > currentSlide) {
                            // nextRight is the window x the neighbour has when the current card is
                            // centred. It is one card width plus both margins to the right for the
                            // next slide, or the mirror of that to the left for the previous
                            // slide.
                            nextRight = left + cardView.width + cardViewMarginParams.marginEnd + nextCardViewMarginParams.marginStart
                        } else {
                            nextRight = -nextcCardView.width + left - nextCardViewMarginParams.marginEnd - cardViewMarginParams.marginStart
                        }

                        val loc = IntArray(2)
                        preView.getLocationInWindow(loc)
                        // offset is 0 when the neighbour is centred and 1 when it sits at its
                        // resting place. For example, with nextLeft 90 and nextRight 1000, a
                        // neighbour at x 545 gives 0.5.
                        var offset: Float = (loc[0] - nextLeft).toFloat() / (nextRight - nextLeft)

                        val nextCircleX = pageCircles[slidePos].x
                        val currentCircleX = pageCircles[currentSlide].x

                        // resAlpha goes from 1 with the neighbour centred down to 0 at its resting
                        // place. The sign test makes an overshoot past centre count the same way.
                        var resAlpha = if (offset > 0) 1 - offset else 1 + offset

                        var resSlide: Int
                        val resView: View

                        // When going back, the card being faded is the current one, using 1 -
                        // resAlpha. It is full when the previous card is at rest and drops to
                        // INIT_SLIDE_ALPHA as the previous card reaches centre.
                        if (slidePos < currentSlide) {
                            resSlide = currentSlide
                            resAlpha = 1 - resAlpha
                            resView = cardView
                        } else {
                            resSlide = slidePos
                            resView = nextcCardView
                        }
                        // Only unviewed slides are faded. Above 0.99 the card jumps to full alpha
                        // and is marked viewed, so it never dims again. A resAlpha of 0.5 gives an
                        // alpha halfway between INIT_SLIDE_ALPHA and 1.
                        if (adapter?.isSlideViewed(resSlide) != true) {
                            if (resAlpha > 0.99) {
                                resView.alpha = 1f
                                adapter?.markItemViewed(resSlide)
                            } else {
                                resView.alpha = SlideAdapter.Slide.INIT_SLIDE_ALPHA + resAlpha * (1 - SlideAdapter.Slide.INIT_SLIDE_ALPHA)
                            }
                        }
                    }
                }
            }
        })
        // This callback can arrive from a network response after the fragment has gone away, so it
        // first checks that the fragment is still attached.
        getSlides {
            if (isRemoving || activity == null || isDetached || !isAdded) return@getSlides
            var slidePos = 0
            var hasAr = false
            // Counts videos and AR slides and records the ColorPicker index for the rest of the
            // fragment.
            for (slide in slides) {
                when (slide.type) {
                    "Video" -> videosCount++
                    "PromotionEmailVideo" -> videosCount++
                    "AR" -> {
                        hasAr = true
                        arImagesCount++
                    }
                    "ColorPicker" -> {
                        colorPickerPosition = slidePos
                    }
                }
                slidePos++
            }
            if (hasAr)
                initArView()
            // A lone Video slide switches to full-screen playback, and no dots are created for it.
            if (slides.size == 1 && slides[0].type == "Video") {
                isFullScreen = true
                showFullScreenVideo = true
            }

            // AR slides are queued for download first, and the adapter is filled only when the
            // queue is empty, so the loading indicator stays up until then. In the paper slideshow
            // every AR slide uses arUrl, or an empty string when it is null.
            if (arImagesCount > 0) {
                slides.forEach {
                    if (it.type == "AR") {
                        if (it.type == "AR" && this.slideShowName == SlideShowName.expPaperSlideShow) {
                            it.url = arUrl ?: ""
                        }
                        loadSlidesQueue.add(it)
                    }
                }
                startSlidesQueue()
                // try load all AR images
            } else {
                addItemsToAdapter(slides)
            }

            // One dot per slide. Only the first dot lacks the left margin and starts brighter,
            // marking it as current.
            if (!isFullScreen) {
                val slidesCount = slides.size
                for (i in 0 until slidesCount) {
                    addPageCircle(i != 0)
                }
            }
        }

        if (isBackButtonX) backButton.setImageResource(R.drawable.tb_close_light)
        (backButton.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = 10.minWidthScaled()
        if (!hasBackButton) backButton.visibility = View.GONE
        return rootView
    }

    /**
     * Inserts the blend slides for the given ratio after the color picker, then matches the dot
     * count to the adapter count. For example, 6 dots and 9 items adds 3 dots, while 6 dots and 4
     * items removes the last 2. adapter must already exist.
     */
    fun insertBlendSlidesForColorPicker(ratio: String) {
        val blendSlidesToAdapter = ArrayList(blendSlides?.get(ratio) ?: mutableListOf())
        adapter?.insertBlendItems(blendSlidesToAdapter, colorPickerPosition + 1)
        val pageCirclesSize = pageCircles.size
        if (adapter!!.itemCount > pageCirclesSize) {
            val diff = adapter!!.itemCount - pageCirclesSize
            if (diff > 0) {
                repeat(diff) {
                    addPageCircle(true)
                }
            }
        } else {
            val diff = pageCirclesSize - adapter!!.itemCount
            if (diff > 0) {
                repeat(diff) {
                    circlesContainer.removeView(pageCircles.last())
                    pageCircles.removeAt(pageCircles.lastIndex)
                }
            }
        }
    }

    /**
     * Adds the preview to the activity's fragment_container with a back stack entry, so that Back
     * pops the preview and leaves the slideshow underneath.
     */
    fun showPicPreview(from: Bitmap) {
        val fragment = PicPreviewFragment.newInstance()
        fragment.image = (from)
        fragment.isInitRectEqualsDest = true
        fragment.showToolbar = true
        fragment.toolBarHeight = (ToolBarView.TOOLBAR_HEIGHT)
        activity?.let {
            it.supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, PicPreviewFragment.TAG)
                    .addToBackStack(PicPreviewFragment.TAG)
                    .commit()
        }
    }

    /**
     * Marks a named slideshow as viewed in AppConfig, then closes it as a non-back exit.
     */
    fun goNext() {
        if (slideShowName != null) AppConfig.setSlideShowViewed(slideShowName!!, true)
        closeSlideViewer(false)
    }

    /**
     * Builds the one AR view shared by all AR slides. It fills fullFrame and stays hidden until an
     * AR card snaps in. Returns early without an activity, which leaves arView null.
     */
    fun initArView() {
        if (activity == null) return
        arView = ARControllerView(activity!!)
        arView?.activity = (activity as AppCompatActivity)
        if (slideShowName == SlideShowName.expPaperSlideShow) {
            arView?.findingString = ("PlaceNewMC_Paper")
            arView?.isPaper = (true)
        }
        arView?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        arView?.visibility = View.GONE
        fullFrame.addView(arView)
        // Pivoting at the screen centre means scaling shrinks the view around the middle, where
        // the centred card sits.
        arView?.pivotX = Utils.getScreenWidth() / 2f
        arView?.pivotY = Utils.getScreenHeight() / 2f
        arView?.init(viewLifecycleOwner)
        arView?.attachCamera()
        // The AR view calls this when it closes. The callback collapses the view back to the card
        // scale and restores the skip button and dots. isBackAnimationRunning ignores repeat calls
        // during the 500 ms collapse, and if the session failed to start, the slideshow moves on
        // to the next slide afterwards.
        arView!!.buttonCallback = (
                fun(isSessionInitFailed: Boolean) {
                    if (!isBackAnimationRunning) {
                        isArShowing = false
                        skipButton.visibility = if (hasSkipButton) View.VISIBLE else View.GONE
                        pageIndicatorContainer.animate().alpha(1f).setDuration(200).startDelay = 400
                        isBackAnimationRunning = true
                        arView!!.isZoomEnabled = false
                        arView!!.setIsHandleTouches(false)
                        isArViewScalingNow = false
                        arView!!.pauseCamera()
                        arView!!.animate().scaleX(destArViewScale).scaleY(destArViewScale).setInterpolator(DecelerateInterpolator()).setDuration(500).withEndAction {
                            isBackAnimationRunning = false
                            arView?.isZoomEnabled = false
                            if (isSessionInitFailed) {
                                animateToNextSlide()
                            }
                        }
                    }
                })
    }

    /**
     * Starts the download for the head of the queue. first() throws on an empty queue, so this is
     * called only with entries queued, as getSlides and tryLoadImage do.
     */
    fun startSlidesQueue() {
        val currentLoadItem = loadSlidesQueue.first()
        tryLoadImage(currentLoadItem)
    }

    /**
     * Downloads run one after another. Each success stores a copy of the bitmap; each success or
     * failure removes the slide from the queue and starts the next download. The last one fills the
     * adapter with all slides, and a failed AR slide keeps a null bitmap.
     */
    fun tryLoadImage(slide: SlideAdapter.Slide) {
        loadImage(slide.url, {
            slide.bitmap = it.copy(it.config ?: Bitmap.Config.ARGB_8888, false)
            arImagesDownloaded++
            loadSlidesQueue.remove(slide)
            if (loadSlidesQueue.isEmpty()) {
                addItemsToAdapter(slides)
            } else {
                startSlidesQueue()
            }
        }, {
            loadSlidesQueue.remove(slide)
            if (loadSlidesQueue.isEmpty()) {
                addItemsToAdapter(slides)
            } else {
                startSlidesQueue()
            }
        })
    }

    /**
     * Always returns false to the host. When the back button is hidden, the press is ignored here.
     * If AR is expanded, the press goes to the AR view and the skip button and dots come back.
     * Otherwise the close is logged with a one-based slide number and the viewer closes.
     */
    override fun onBackPressed(): Boolean {
        if (backButton.visibility == View.GONE) return false
        if (isArShowing) {
            pageIndicatorContainer.animate().alpha(1f).setDuration(200).startDelay = 400
            isArShowing = false
            skipButton.visibility = if (hasSkipButton) View.VISIBLE else View.GONE
            arView?.backPressed()
        } else {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.slideViewerClosed, hashMapOf(
                    AnalyticsTypes.Parameter._name to realName,
                    AnalyticsTypes.Parameter.id to realId,
                    AnalyticsTypes.Parameter.slide to currentSlide + 1))
            closeSlideViewer(true)
        }
        return false
    }

    /**
     * Stops downloads, records stage progress if a color picker color was tapped, and stops any
     * full-screen player. The activity is told twice: immediately with false as the last argument,
     * then with true after the 500 ms fade, just before the fragment removes itself. Exceptions in
     * that final step are only printed.
     */
    fun closeSlideViewer(isBackButton: Boolean) {
        if (activity == null) return
        (activity!!.applicationContext as SolroroApp).stopAllDownloads()
        if (colorPickerPosition != -1 && wasColorPickerColorClicked) {
            AppConfig.setUserAdvancedForStage(palette?.stageName ?: "unknown", true)
        }
        playerFragment?.stopPlayer()
        (activity as IActivity).hideLoading()
        (activity as IActivity).onSlideViewerResult(slideShowName, isBackButton, false)
        rootView.animate().alpha(0f).setDuration(500).withEndAction {
            try {
                if (activity is IActivity) {
                    (activity as? IActivity)?.onSlideViewerResult(slideShowName, isBackButton, true)
                }
                activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Decodes the image through Fresco's pipeline. CallerThreadExecutor runs the subscriber on
     * whichever thread delivers the result, so endAction may run off the main thread. endAction is
     * called only for a non-null bitmap, and failures are ignored unless a failure action is given.
     */
    fun loadImage(url: String, endAction: ((Bitmap) -> Unit)? = null) {
        loadImage(url, endAction, null)
    }

    private fun loadImage(url: String, endAction: ((Bitmap) -> Unit)?, failAction: (() -> Unit)?) {
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build()
        val dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this)
        dataSource.subscribe(object : BaseBitmapDataSubscriber() {
            override fun onNewResultImpl(bitmap: Bitmap?) {
                if (bitmap != null) {
                    endAction?.invoke(bitmap)
                }
            }

            override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                failAction?.invoke()
            }
        }, CallerThreadExecutor.getInstance())
    }

    /**
     * Drops the scroll listeners and releases the adapter. The player fragment is removed here
     * only if state was not saved.
     */
    override fun onDestroyView() {
        rootView.clearAnimation()
        recyclerView.clearAnimation()
        idleListener = null
        recyclerView.clearOnScrollListeners()
        if (playerFragment != null && !wasOnSaveInstanceStateCalled) {
            try {
                activity?.supportFragmentManager?.beginTransaction()?.remove(playerFragment as Fragment)?.commit()
            } catch (e: Exception) {
                Log.w(TAG, "can't remove player fragment")
            }
        }
        adapter?.releaseAdapter()
        super.onDestroyView()
    }

    /**
     * Forwards pause and resume to the adapter so its players follow the fragment lifecycle.
     */
    override fun onPause() {
        super.onPause()
        adapter?.onPause()
    }

    override fun onResume() {
        super.onResume()
        wasOnSaveInstanceStateCalled = false
        adapter?.onResume()
    }

    /**
     * Runs when scrolling settles and also directly from animateToNextSlide. It handles the dots,
     * the image auto-fade timer, AR expansion, viewed marks, video autoplay and the Next button.
     */
    fun onSnapPositionChangedIdle(pos: Int) {
        val pos = pos - 1
        val slide = adapter?.getItemAtIndex(pos)
        pageCircles.let {
            val size = it.size
            for (i in 0 until size) {
                // The current dot goes to 0.5 and all others to 0.2, matching addPageCircle. The
                // check avoids restarting the animation on dots that are already dim.
                if (i == pos) {
                    it[i].animate().alpha(0.5f).setDuration(250)
                } else {
                    if (it[i].alpha != 0.2f) {
                        it[i].animate().alpha(0.2f).setDuration(250)
                    }
                }
            }
        }

        // Image slides start a 3 s timer that fades in the next card, but only if the user is
        // still on this slide when it fires.
        if ((slide?.type == "Image" || slide?.type == "PromotionEmailImage")) {
            if (pageIndicatorContainer.alpha != 1f)
                fadeInCircles()
            lastImageSlide = pos
            Handler().postDelayed({
                if (lastImageSlide == currentSlide) {
                    tryFadeInNextSlide()
                }
            }, 3000)
        }
        // Settling on an AR slide expands the camera view to full screen after 500 ms.
        // isArViewScalingNow stops onScrolled from moving the view until the AR close callback
        // clears it.
        if (slide?.type == "AR") {
            touchesEnabled = false
            isArViewScalingNow = true
            arView?.let {
                isArShowing = true
                it.cameraView?.isShowing = true
                skipButton.visibility = View.GONE
                pageIndicatorContainer.animate().alpha(0f).setDuration(200).startDelay = 0
                arView!!.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).setStartDelay(500).setDuration(500).setInterpolator(DecelerateInterpolator()).withEndAction {
                    arView?.resumeDetection()
                    arView?.isZoomEnabled = true
                    arView?.setIsHandleTouches(true)
                    touchesEnabled = true
                }
            }
        }
        adapter?.markItemViewed(pos)
        adapter?.pauseCurrentPlayer()
        adapter?.tryPlayVideoAtPosition(pos)
        // The Next button appears only on the last item. With 5 items, index 4 shows it and any
        // other index hides it.
        if (pos == (adapter?.itemCount ?: 0) - 1) {
            showNextButton()
        } else {
            hideNextButton()
        }
    }

    /**
     * Fades the button in over 300 ms. The flag makes repeated calls during the fade do nothing,
     * and clearing the hiding flag lets a later hide run.
     */
    fun showNextButton() {
        if (!isNextButtonShowing) {
            isNextButtonShowing = true
            isNextButtonHiding = false
            nextButton.clearAnimation()
            nextButton.alpha = 0f
            nextButton.visibility = View.VISIBLE
            nextButton.animate().alpha(1f).setDuration(300).withEndAction { isNextButtonShowing = false }
        }
    }

    /**
     * Only a visible button is hidden. It becomes GONE after the 300 ms fade so it can no longer
     * be tapped.
     */
    fun hideNextButton() {
        if (!isNextButtonHiding && nextButton.visibility == View.VISIBLE) {
            isNextButtonShowing = false
            isNextButtonHiding = true
            nextButton.clearAnimation()
            nextButton.animate().alpha(0f).setDuration(300).withEndAction {
                nextButton.visibility = View.GONE
                isNextButtonHiding = false
            }
        }
    }

    /**
     * Scrolls to currentSlide + 1 over 800 ms after startDelay, with touches blocked. Nothing
     * scrolls, and touches are enabled again, if the next card is not laid out or the current
     * slide is the last. The target is the next card's x minus the centring margin: a card at x 990
     * that is 900 px wide on a 1080 px screen gives 990 - 90 = 900 px further.
     */
    fun animateToNextSlide(startDelay: Long = 1000) {
        touchesEnabled = false
        if (layoutManager.findViewByIncrementedPosition(currentSlide + 1) == null || currentSlide + 1 >= (adapter?.itemCount ?: 0)) {
            touchesEnabled = true
            return
        }
        layoutManager.findViewByIncrementedPosition(currentSlide + 1)?.let {
            if (currentSlide + 1 < (adapter?.itemCount ?: 0)) {
                val scroll = recyclerView.computeHorizontalScrollOffset()
                val scrollTarget = Math.round(it.x - (Utils.getScreenWidth() - it.width) / 2)
                val scrollingTo = currentSlide + 1
                // Given a single value, ObjectAnimator animates from the property's current scroll
                // to the absolute target.
                val anim = ObjectAnimator.ofInt(recyclerView, ScrollXProperty(true), scroll + scrollTarget)
                anim.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        touchesEnabled = true
                        val slide = adapter?.getItemAtIndex(scrollingTo)
                        if (slide?.type != "AR") {
                            arView?.let { pv ->
                                pv.clearAnimation()
                                pv.pauseCamera()
                                if (lastPlaceHolder != null && pv.alpha > 0f) {
                                    lastPlaceHolder?.animate()?.alpha(1f)?.setDuration(500)
                                }
                                pv.animate().alpha(0f).setDuration(500).withEndAction {
                                    arSlideNumber = -2
                                }
                            }
                        }
                        // A programmatic scroll may not fire the idle snap callback for the new
                        // slide, so the listener's position is updated and the idle handler is
                        // called directly, both with the plus-one snap offset.
                        idleListener?.setSnapPosition(scrollingTo + 1)
                        onSnapPositionChangedIdle(scrollingTo + 1)
                    }
                })
                anim.duration = 800
                anim.startDelay = startDelay
                anim.start()
            }
        }
    }

    /**
     * Returns early without an activity. The UI work runs through runOnUiThread, so this method
     * can be reached from loadImage callbacks. Either a full-screen player is added or the slides
     * go into the adapter, and in both cases video at index 0 is tried after one second.
     */
    fun addItemsToAdapter(items: ArrayList<SlideAdapter.Slide>) {
        if (activity == null) return
        activity?.runOnUiThread {
            (activity as? IActivity)?.hideLoading()
            if (showFullScreenVideo) {
                // Full-screen mode plays the first slide's url in a SimplePlayerFragment inside
                // fullFrame and adds no adapter items.
                playerFragment = SimplePlayerFragment.newInstance(items[0].url, {}, {})
                activity?.supportFragmentManager?.beginTransaction()?.add(R.id.full_frame, playerFragment as Fragment, SimplePlayerFragment.TAG)?.commit()
                fullFrame.visibility = View.VISIBLE
            } else {
                adapter?.addItems(items)
                adapter?.markItemViewed(0)
                adapter?.notifyDataSetChanged()
                if (isFullScreen) {
                    nextButton.visibility = View.VISIBLE
                } else {
                    // The same 3 s auto-fade as on image slides, applied to slide 0, since
                    // lastImageSlide and currentSlide both start at 0.
                    Handler().postDelayed({
                        if (lastImageSlide == currentSlide) {
                            tryFadeInNextSlide()
                        }
                    }, 3000)
                }
            }
            Handler().postDelayed({
                adapter?.tryPlayVideoAtPosition(0)
            }, 1000)
        }
    }

    /**
     * Fades the next card in once, only when both cards are laid out and the next slide is not yet
     * viewed. It sets isViewed on the slide directly, so the scroll fade leaves that card alone
     * afterwards.
     */
    fun tryFadeInNextSlide() {
        val currentSlideCardView = layoutManager.findViewByIncrementedPosition(currentSlide)?.findViewById<View>(R.id.root_lt)
        val nextSlideCardView = layoutManager.findViewByIncrementedPosition(currentSlide + 1)?.findViewById<View>(R.id.root_lt)
        if (currentSlideCardView != null && nextSlideCardView != null) {
            if (adapter?.getItemAtIndex(currentSlide + 1)?.isViewed != true) {
                adapter?.getItemAtIndex(currentSlide + 1)?.isViewed = true
                nextSlideCardView.animate().alpha(1f).setDuration(500)
            }
        }
    }

    /**
     * Does nothing while AR is expanded, so the dots stay hidden behind the camera view.
     */
    fun fadeInCircles() {
        if (!isArShowing) {
            pageIndicatorContainer.animate().alpha(1f).setDuration(200)
        }
    }

    /**
     * The bar becomes 64% of the slide width, so a 1000 px slide gives a 640 px bar.
     */
    fun showSeekBar(width: Int) {
        if (!isSeekBarShowing) {
            isSeekBarShowing = true
            isSeekBarHiding = false
            Log.v("slide_width", width.toString())
            (seekBar.layoutParams as RelativeLayout.LayoutParams).width = Math.round(width * 0.64f)
            seekBar.clearAnimation()
            pageIndicatorContainer.clearAnimation()
            seekBar.visibility = View.VISIBLE
            seekBar.animate().alpha(1f).setDuration(166).withEndAction {
                isSeekBarShowing = false
            }
        }
    }

    /**
     * After the 166 ms fade the bar becomes GONE and the dot container is made visible again.
     */
    fun hideSeekBar() {
        if (!isSeekBarHiding) {
            isSeekBarHiding = true
            isSeekBarShowing = false
            seekBar.clearAnimation()
            pageIndicatorContainer.clearAnimation()
            seekBar.animate().alpha(0f).setDuration(166).withEndAction {
                seekBar.visibility = View.GONE
                pageIndicatorContainer.visibility = View.VISIBLE
                isSeekBarHiding = false
            }
        }
    }

    /**
     * Appends one dot to both circlesContainer and pageCircles, keeping the dot index equal to the
     * slide index that onScrolled and onSnapPositionChangedIdle use. With a margin, the dot gets a
     * 10 dp start margin and alpha 0.2. Without one, it gets alpha 0.5, the current-slide value.
     */
    fun addPageCircle(needMargin: Boolean = true) {
        if (activity == null) return
        val circleDrawable = ResourcesCompat.getDrawable(resources, com.solroro.canvas.R.drawable.slide_viewer_dot_active, null)
        val circle = ImageView(activity!!)
        circle.setImageDrawable(circleDrawable)
        val circleLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        if (needMargin) {
            circleLayout.marginStart = Utils.dpTopx(10f)
            circle.alpha = 0.2f
        } else {
            circle.alpha = 0.5f
        }
        circle.layoutParams = circleLayout
        pageCircles.add(circle)
        circlesContainer.addView(circle)
    }

    /**
     * Uses inputSlides when it was given or restored, and otherwise fetches the slideshow by
     * slideShowId. onSuccess runs only after slides were filled. A server failure is printed and
     * hides the loading indicator, as does an answer without a slideshow. The Next label comes from
     * the last slide's nextButtonText when that is non-empty.
     */
    fun getSlides(onSuccess: () -> Unit) {
        if (inputSlides == null) {
            API.instance().getSlideShow(slideShowId).enqueue(object : Callback<SlideShowDataModel> {
                override fun onFailure(call: Call<SlideShowDataModel>, t: Throwable) {
                    t.printStackTrace()
                    (activity as? IActivity)?.hideLoading()
                }

                // Retrofit delivers enqueue callbacks on the main thread on Android, so views are
                // updated directly here.
                override fun onResponse(call: Call<SlideShowDataModel>, response: Response<SlideShowDataModel>) {
                    response.body()?.slideshow?.let {
                        realId = it.id
                        realName = it.name
                        fillSlides(it.slides)
                        if (it.slides.lastOrNull()?.params?.nextButtonText != null && it.slides.lastOrNull()?.params?.nextButtonText != "") {
                            nextButton.setText(it.slides.lastOrNull()?.params?.nextButtonText ?: "NEXT".localized().toString())
                        }
                        sendStartEvents()
                        onSuccess.invoke()
                    } ?: (activity as? IActivity)?.hideLoading()
                }
            })
        } else {
            fillSlides(inputSlides!!)
            if (inputSlides?.lastOrNull()?.params?.nextButtonText != null && inputSlides?.lastOrNull()?.params?.nextButtonText != "") {
                nextButton.setText(inputSlides?.lastOrNull()?.params?.nextButtonText ?: "NEXT".localized().toString())
            }
            sendStartEvents()
            onSuccess.invoke()
        }
    }

    /**
     * Logs the tap event first when isTapEvent is set, then the started event. Both carry realName
     * and realId, so this runs after the server values are stored.
     */
    fun sendStartEvents() {
        if (isTapEvent) {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.slideViewerTap, hashMapOf(
                    AnalyticsTypes.Parameter._name to realName,
                    AnalyticsTypes.Parameter.id to realId))
        }
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.slideViewerStarted, hashMapOf(
                AnalyticsTypes.Parameter._name to realName,
                AnalyticsTypes.Parameter.id to realId))
    }

    /**
     * Converts model slides to adapter slides. AR slides take the screen's width-to-height ratio,
     * so 1080 by 1920 gives 0.5625. A PromotionEmail slide appends its background type, for
     * example "Image" to make "PromotionEmailImage", the type that other methods check, and takes
     * its url and loop from the background. Opacity defaults to 0.
     */
    fun fillSlides(input: List<SlideShowDataModel.Slide>) {
        input.forEach { slide ->
            val ratio = if (slide.type == "AR") Utils.getScreenWidth().toDouble() / Utils.getScreenHeight() else slide.aspectRatio
            var type: String = slide.type
            var loop = slide.params?.loop ?: false
            var url: String = slide.params?.url ?: ""
            var promotionInfo: SlideAdapter.PromotionInfo? = null
            if (slide.type == "PromotionEmail") {
                type += slide.params?.background?.type
                url = slide.params?.background?.url ?: ""
                loop = slide.params?.background?.loop ?: false
                promotionInfo = SlideAdapter.PromotionInfo(
                        slide.params?.campaign ?: "",
                        slide.params?.messageBodyFirst ?: "",
                        slide.params?.messageBodySecond ?: "")
            }
            slides.add(SlideAdapter.Slide(
                    ratio,
                    url,
                    type,
                    loop,
                    slide.params?.opacity ?: 0f,
                    false,
                    promotionInfo)
            )
        }
    }

    /**
     * The flag is set first so that onDestroyView can see that state was saved. The keys must
     * match those read in onCreateView, and a null name is saved as an empty string, which
     * restores as null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        wasOnSaveInstanceStateCalled = true
        super.onSaveInstanceState(outState)
        outState.putString("slideShowId", slideShowId)
        outState.putString("slideShowName", slideShowName?.name ?: "")
        outState.putBoolean("isBackButtonX", isBackButtonX)
        outState.putBoolean("hasSkipButton", hasSkipButton)
        outState.putSerializable("inputSlides", inputSlides)
    }
}
