/*
 * Shows one experience, parsed from JSON in the fragment arguments, as one of three layouts (Page,
 * Group or Paper) chosen in onCreateView from its product and imageType. In every layout the
 * header content (poster, title, descriptions and steps) sits in scrollView. initRecyclerView
 * takes scrollView out of rootLt and gives it to the adapter as a full-width first item, so the
 * whole screen scrolls as one RecyclerView. A scroll listener sends each scroll to a handler for
 * the current type; the handler fades the toolbar background once the poster passes under the
 * toolbar, moves or pins the start buttons, and asks the presenter for more members near the end
 * of the list. The presenter calls back into addGroupItems, handleRelatedItems and the navigation
 * methods. Click handlers save scroll fields before adding a child page, and
 * initGlobalViewObserver reads them back when onCreateView runs again on the same instance.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solroro.canvas.R
import com.solroro.canvas.Adapter.ExperienceGridAdapter
import com.solroro.canvas.Adapter.ExperienceGridAdapter.ExperienceGridType
import com.solroro.canvas.Contracts.IExpFragment
import com.solroro.canvas.Contracts.IPageGalleryContract
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel.ExpFlow
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel.ExpImageType
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel.ExpProduct
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel.Experience
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.DataModels.RelatedExperiencesDataModel
import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.Presenter.ExpPagePresenter
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes.Event
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes.Parameter
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Extensions.getCorrectLocationInWindow
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.CommonView.DisabledScrollView
import com.solroro.canvas.View.Layout.ExpPageStep1View
import com.solroro.canvas.View.Layout.ExpPageStep2View
import com.solroro.canvas.View.Layout.HowDoesItWorkView
import com.solroro.canvas.View.Layout.PosterView
import com.solroro.canvas.View.Layout.PosterView.UiElementType
import com.solroro.canvas.View.Layout.RelatedExperiencesView
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlin.math.roundToInt

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import me.yokeyword.swipebackfragment.SwipeBackFragment

/**
 * Implements IExpFragment and IPageGalleryContract.IParentFragment, so the presenter and gallery
 * children can reach startExperienceWithItem, getData, requestNextPart and updatePosition.
 * onCreateView returns the root wrapped by attachToSwipeBack rather than the bare layout.
 */
class ExpPageFragment : SwipeBackFragment(), BaseFragment, IExpFragment, IPageGalleryContract.IParentFragment {

    /**
     * Set once in onCreateView and read on every scroll and by the layout restore. Sketch items
     * with a Gallery, PersonalPhoto or Text image get Page, and Sketch with GroupMembers gets
     * Group. Paper, GreetingCard and Postcard products get Paper. Any other combination keeps the
     * default Page but gets no type-specific UI.
     */
    enum class ExpPageType {
        Page, Group, Paper
    }

    /**
     * Filled only in onCreate from the arguments written by newInstance. Nearly every method reads
     * it, so a fragment built without those arguments throws on first access.
     */
    private lateinit var expPageItem: Experience
    /**
     * Created in onCreateView before initBaseUI, because the init methods for each type already
     * call into it.
     */
    private lateinit var presenter: ExpPagePresenter

    lateinit var rootLt: ViewGroup
    lateinit var rootView: View
    lateinit var posterImage: PosterView
    lateinit var lodContainer: View
    lateinit var lodIndicator: View
    lateinit var lodText: TextView
    lateinit var titleText: TextView
    lateinit var shortDescriptionText: TextView
    public lateinit var recyclerView: RecyclerView
    lateinit var linearContainer: View
    lateinit var toolBarBg: View
    lateinit var toolBar: View
    lateinit var btnHelp: ImageView
    lateinit var btnBack: View
    lateinit var scrollView: DisabledScrollView
    lateinit var overlayView: View
    lateinit var btnStart: View
    lateinit var btnStartText: TextView
    /**
     * Spring started when the intro fade of btnStart begins. It is kept so that the first real
     * scroll in expPageScrolled can skip it to its end.
     */
    private var startBtnAnimation: SpringAnimation? = null

    lateinit var examplesContainer: FrameLayout
    var horizontalGalleryView: HorizontalImageGalleryView? = null
    lateinit var longDescriptionContainer: LinearLayout
    lateinit var skillsImage: SimpleDraweeView
    lateinit var relatedExperiencesView: RelatedExperiencesView

    public lateinit var howDoesItWorkView: HowDoesItWorkView
    public lateinit var pageStep1View: ExpPageStep1View
    public lateinit var pageStep2View: ExpPageStep2View
    lateinit var stepsSeparator: View
    public lateinit var btnStartPaper: TextView

    lateinit var bottomContainer: View

    private var currentPageType = ExpPageType.Page
    private var isInitialized = false
    /**
     * Poster height in pixels, computed in initPosterImage. It is used with btnStartHeight to
     * centre the start button on the bottom edge of the poster.
     */
    private var posterHeight = 0
    private var btnStartHeight = 0

    /**
     * Cached presenter result. Once it is set, checkRelatedItems shows the related view without
     * asking the presenter again.
     */
    private var currentRelatedItems: RelatedExperiencesDataModel? = null

    /**
     * Pixel height of the toolbar. A poster bottom at or above toolBarHeight plus the top padding
     * of rootLt is the point where the toolbar background turns opaque.
     */
    private var toolBarHeight = Utils.dpTopx(45f)

    /**
     * Number of items before the end of the list at which a downward scroll asks for the next
     * part. With 1 and itemCount 21 (header plus 20 members), a last visible position of 19
     * triggers a request, because 19 + 1 >= 20.
     */
    val trashHold = 1
    private var adapter: ExperienceGridAdapter? = null
    private var recyclerLayoutManager: GridLayoutManager? = null
    /**
     * Set only for the Paper type, from a dimension resource.
     */
    var additionalRecyclerBottomPadding = 0

    /**
     * True while the spring in showStartPaperButton runs. During that time expPaperScrolled leaves
     * bottomContainer where it is.
     */
    var isStartButtonAnimated = false
    /**
     * Resting positions recorded when the white gradient finishes fading in; both stay 0 until
     * then. expPaperScrolled measures the movement of bottomContainer against them.
     */
    var btnStartInitialPosition = 0f
    var bottomContainerInitialPosition = 0f

    // restoring scroll position
    private var lastScrollPosition = 0
    /**
     * Filled by the group-item and related-item click handlers just before a child page is added.
     * initGlobalViewObserver reads them back.
     */
    private var lastToolBarBgAlpha = 0f
    private var lastScrollOffset = 0f
    private var lastStartButtonPosition = 0f
    private var lastLinearContainerPosition = 0f

    /**
     * Last measured height of the header content. It is copied into the scrollView layout params
     * and into the first adapter item.
     */
    private var linearContainerHeight = 0
    lateinit var whiteGradient: View

    /**
     * Decodes the experience from the JSON string under EXP_ITEM. With no arguments, expPageItem
     * stays uninitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            expPageItem = Gson().fromJson(it.getString(EXP_ITEM), Experience::class.java)
        }
    }

    /**
     * Registered on the list in initRecyclerView. checkScrollAfterResume also calls it directly
     * with dy 0 to refresh alpha and positions without triggering the steps that need a real
     * offset.
     */
    val recyclerViewScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            when (currentPageType) {
                ExpPageType.Paper -> expPaperScrolled(dy)
                ExpPageType.Group -> expGroupScrolled(dy)
                ExpPageType.Page -> expPageScrolled(dy)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_exp_page, container, false)
        rootLt = rootView.findViewById(R.id.root_lt)
        posterImage = rootView.findViewById(R.id.poster_image)
        lodContainer = rootView.findViewById(R.id.lod_container)
        lodIndicator = rootView.findViewById(R.id.lod_indicator)
        lodText = rootView.findViewById(R.id.lod_text)
        titleText = rootView.findViewById(R.id.title_text)
        shortDescriptionText = rootView.findViewById(R.id.short_description_text)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        linearContainer = rootView.findViewById(R.id.linear_main_container)
        toolBarBg = rootView.findViewById(R.id.toolbar_bg)
        toolBar = rootView.findViewById(R.id.toolbar)
        btnHelp = rootView.findViewById(R.id.btn_help)
        btnBack = rootView.findViewById(R.id.btn_back)
        // Looked up through rootLt because scrollView is its child until initRecyclerView detaches
        // it.
        scrollView = rootLt.findViewById(R.id.scroll_view)
        overlayView = rootView.findViewById(R.id.overlay_view)
        btnStart = rootView.findViewById(R.id.btn_start)
        btnStartText = rootView.findViewById(R.id.btn_start_text)
        examplesContainer = rootView.findViewById(R.id.exp_page_examples_container)
        longDescriptionContainer = rootView.findViewById(R.id.long_description_container)
        skillsImage = rootView.findViewById(R.id.skills_image)
        relatedExperiencesView = rootView.findViewById(R.id.related_experiences_view)

        howDoesItWorkView = rootView.findViewById(R.id.how_does_it_work_view)
        pageStep1View = rootView.findViewById(R.id.exp_page_step_1_view)
        pageStep2View = rootView.findViewById(R.id.exp_page_step_2_view)
        stepsSeparator = rootView.findViewById(R.id.steps_separator)
        bottomContainer = rootView.findViewById(R.id.bottom_container)
        btnStartPaper = rootView.findViewById(R.id.btn_start_paper)
        whiteGradient = rootView.findViewById(R.id.white_gradient)

        btnHelp.setOnClickListener {
            IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
        }

        toolBarBg.alpha = 0f
        // Height of the start button, rounded to whole pixels for the centring maths in
        // initSimplePageUI and expPageScrolled.
        btnStartHeight = resources.getDimension(R.dimen.exp_page_start_button_height).roundToInt()

        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        // Must exist before the init methods below, which request related items and members
        // through it.
        presenter = ExpPagePresenter(this, expPageItem)

        AnalyticsUtils.logAmplitudeEvent(Event.experienceOpen, hashMapOf(
                Parameter.exp_id to expPageItem.id,
                Parameter.exp_name to expPageItem.name,
                Parameter.exp_type to expPageItem.product))


        // Hides every type-specific view first, so each init method for a type only has to turn on
        // what it uses.
        initBaseUI(expPageItem)

        // Decides currentPageType and builds that layout. The scroll listener and the layout
        // restore both branch on the value chosen here.
        if (expPageItem.product == ExpProduct.Sketch.name) {

            if (expPageItem.imageType == ExpImageType.Gallery.name ||
                    expPageItem.imageType == ExpImageType.PersonalPhoto.name ||
                    expPageItem.imageType == ExpImageType.Text.name) {

                currentPageType = ExpPageType.Page
                initSimplePageUI(expPageItem)

            } else if (expPageItem.imageType == ExpImageType.GroupMembers.name) {

                currentPageType = ExpPageType.Group
                initGroupUI(expPageItem)

            }
        } else if (expPageItem.product == ExpProduct.Paper.name ||
                expPageItem.product == ExpProduct.GreetingCard.name ||
                expPageItem.product == ExpProduct.Postcard.name) {

            currentPageType = ExpPageType.Paper
            initPaperUI(expPageItem)
            additionalRecyclerBottomPadding = resources.getDimension(R.dimen.exp_paper_bottom_padding).roundToInt()
        }

        //globalViewListener
        initGlobalViewObserver()

        // Passes no selection, so startExperienceWithItem falls back to the page's own id, name
        // and product.
        btnStart.setOnClickListener {
            startExperienceWithItem(expPageItem)
        }

        btnStartPaper.setOnClickListener {
            // The adapter selection may be null or the adapter may be missing. In both cases
            // startExperienceWithItem falls back to the page item.
            startExperienceWithItem(adapter?.getSelectedItem())
        }
        // Lookups and layout observers keep using rootView, the inflated layout, not this wrapper.
        return attachToSwipeBack(rootView)
    }

    /**
     * Captures isInitialized before the next layout pass. On the first onCreateView it is false,
     * so only the flag is set. On a later run for a Group page the saved state is applied in this
     * order: container translation, scrollY, list position with its offset, then toolbar alpha.
     * The start button y is applied 100 ms after that. The listener removes itself, so each call
     * restores at most once.
     */
    fun initGlobalViewObserver() {
        val wasInitialized = isInitialized
        rootView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        isInitialized = true

                        //restore scroll position
                        if (wasInitialized && currentPageType == ExpPageType.Group) {
                            linearContainer.translationY = lastLinearContainerPosition
                            linearContainerHeight = linearContainer.height
                            scrollView.scrollY = lastScrollPosition
                            recyclerLayoutManager?.scrollToPositionWithOffset(lastScrollPosition, lastScrollOffset.roundToInt())
                            toolBarBg.alpha = lastToolBarBgAlpha
                            rootView.postDelayed({
                                btnStart.y = lastStartButtonPosition
                            }, 100)
                        }
                    }
                })
    }

    /**
     * Shared by all three types: resets visibility, sets up the poster (which also yields
     * posterHeight), the title in capitals, the optional short description and the optional sample
     * gallery.
     */
    fun initBaseUI(expItem: Experience) {
        howDoesItWorkView.visibility = View.GONE
        pageStep1View.visibility = View.GONE
        pageStep2View.visibility = View.GONE
        stepsSeparator.visibility = View.GONE
        btnStartPaper.visibility = View.GONE
        bottomContainer.visibility = View.GONE
        examplesContainer.visibility = View.GONE
        longDescriptionContainer.visibility = View.GONE
        skillsImage.visibility = View.GONE
        btnStart.visibility = View.GONE
        relatedExperiencesView.visibility = View.GONE

        initPosterImage(expItem)

        titleText.isAllCaps = true
        titleText.text = HtmlCompat.fromHtml(expItem.name, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // An empty short description hides its view. Any other text is parsed as HTML first.
        if (expItem.shortDescription == "") {
            shortDescriptionText.visibility = View.GONE
        } else {
            Utils.setTextViewHTML(context!!, shortDescriptionText,
                    HtmlCompat.fromHtml(expItem.shortDescription, HtmlCompat.FROM_HTML_MODE_LEGACY))
        }

        // Adds a horizontal gallery only when there are sample images. Tapping an image opens the
        // fullscreen gallery at that index.
        if (!expItem.moreSamplesImages.isNullOrEmpty()) {
            horizontalGalleryView = HorizontalImageGalleryView(activity!!).apply {
                items = (expItem.moreSamplesImages)
            }

            horizontalGalleryView?.clickListener = { position, _, _ ->
                showFullscreenGallery(position, expItem.moreSamplesImages)
            }

            horizontalGalleryView?.initUI()
            examplesContainer.addView(horizontalGalleryView)
            examplesContainer.visibility = View.VISIBLE
        } else {
            examplesContainer.visibility = View.GONE
        }
    }

    /**
     * Page layout: the level badge, long description blocks, a bundled skills image, related items
     * (cached or requested), then the start button and the list.
     */
    fun initSimplePageUI(expItem: Experience) {
        initLod(expItem)

        if (expItem.longDescription.isNotEmpty()) {

            expItem.longDescription.forEach {
                addLongDescriptionItem(it.title, it.body)
            }
            longDescriptionContainer.visibility = View.VISIBLE
        } else {
            longDescriptionContainer.visibility = View.GONE
        }

        val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse("asset:///skills.jpg"))
                .build()
        skillsImage.setImageRequest(request)
        skillsImage.visibility = View.VISIBLE

        checkRelatedItems(expItem)

        // Centres btnStart on the bottom edge of the poster. For example, posterHeight 600,
        // btnStartHeight 60 and top padding 20 give 600 - 30 + 20 = 590.
        val newY = posterHeight - btnStartHeight / 2 + rootLt.paddingTop

        // Intro only on first creation. The button starts 42dp lower and invisible, then fades in
        // over 300 ms after a 100 ms delay. As the fade starts, a spring with damping 0.3 and
        // stiffness 600 carries it to newY with a bounce. On later creations no position is set
        // here.
        if (!isInitialized) {
            btnStart.y = newY.toFloat() + Utils.dpTopx(42f) // 42dp
            btnStart.alpha = 0f
            btnStart.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setStartDelay(100)
                    .withStartAction {

                        startBtnAnimation = SpringAnimation(btnStart, DynamicAnimation.Y, newY.toFloat()).apply {
                            spring.dampingRatio = 0.3f
                            spring.stiffness = 600f
                            start()
                        }
                    }
        }

        btnStart.visibility = View.VISIBLE

        // Runs after the header is filled, because it detaches scrollView into the adapter's first
        // row.
        initRecyclerView(ExperienceGridType.group)
    }

    /**
     * Group layout: the level badge stays at alpha 0 until addGroupItems shows a member count. A
     * member click opens that member as a new ExpPageFragment on the back stack.
     */
    fun initGroupUI(expItem: Experience) {
        lodContainer.alpha = 0f

        initRecyclerView(ExperienceGridType.group)

        adapter?.let {
            it.itemClickListener = { itemPosition ->
                //for save scroll position
                lastLinearContainerPosition = linearContainer.y
                val pos = recyclerLayoutManager!!.findViewByPosition(itemPosition)
                lastScrollPosition = itemPosition
                lastScrollOffset = pos?.y ?: 0f
                lastToolBarBgAlpha = toolBarBg.alpha

                activity!!.supportFragmentManager
                        .beginTransaction()
                        .add(R.id.exp_page_container, newInstance(adapter!!.items[itemPosition]!!), TAG)
                        .addToBackStack(TAG)
                        .commit()
            }
        }

        if (!isInitialized) {
            // Hidden only on the first creation of the view.
            recyclerView.visibility = View.GONE
        }

        // Delayed 100 ms so linearContainer has a measured height before it is copied into the
        // list header.
        rootView.postDelayed({ updateScrollContainerSize() }, 100L)

        // Asks for the first batch of members, which arrives through addGroupItems.
        presenter.requestNextMembersPart()
    }

    /**
     * Paper layout: the how-it-works entry, steps 1 and 2, a separator and the paper start button
     * above the list. Members are fetched only when the image type is GroupMembers.
     */
    fun initPaperUI(expItem: Experience) {
        initLod(expItem)

        howDoesItWorkView.visibility = View.VISIBLE
        // Opens the tutorial slideshow named in the item params. It expects params to be non-null
        // when tapped.
        howDoesItWorkView.clickCallback = {
            AnalyticsUtils.logAmplitudeEvent(Event.videoTutorialTap)
            (activity as MainActivity).runPortraitSlideViewer(
                    expPageItem.params!!.tutorialSlideshow.params.slideshowId,
                    SlideViewerFragment.SlideShowName.expPaperHowItWork, null, false, false, false)
        }
        howDoesItWorkView.initWithExpItem(expItem)

        pageStep1View.visibility = View.VISIBLE
        pageStep1View.initWithExpItem(activity as MainActivity, expItem)

        pageStep2View.visibility = View.VISIBLE
        pageStep2View.initWithExpItem(expItem)

        // When the step 2 image arrives, the header height changes, so the list header is resized
        // to match.
        pageStep2View.imageReceivedCallback = {
            updateScrollContainerSize()
        }

        stepsSeparator.visibility = View.VISIBLE

        btnStartPaper.visibility = View.VISIBLE

        // Turns off item animations, so the selection refreshes done with notifyDataSetChanged do
        // not animate.
        recyclerView.itemAnimator = null
        initRecyclerView(ExperienceGridType.paper)

        // The first item tap reveals the paper start button. The wasItemSelected guard in
        // showStartPaperButton ignores later taps.
        adapter?.itemClickListener = {
            showStartPaperButton()
        }

        // Tapping the already selected item opens the fullscreen preview at its position.
        adapter?.selectedItemClickListener = {
            showFullscreenImageGallery(it)
        }

        if (expItem.imageType == ExpImageType.GroupMembers.name) {
            presenter.requestNextMembersPart()
        }
    }

    /**
     * Builds a two-column grid whose data starts with a single null placeholder at index 0 for the
     * header. Each call also adds the scroll listener again.
     */
    fun initRecyclerView(type: ExperienceGridType) {
        recyclerView.clipChildren = false
        val data = arrayListOf<Experience?>()
        data.add(0, null)

        adapter = ExperienceGridAdapter(data, context!!, type)
        recyclerLayoutManager = GridLayoutManager(context!!, 2, GridLayoutManager.VERTICAL, false)
        val spanCount = 2
        // Position 0 spans both columns. Every other position takes one, so members fill the grid
        // two per row.
        recyclerLayoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // the first item holds the page header and takes the whole row
            override fun getSpanSize(position: Int): Int = if (position == 0) spanCount else 1
        }

        adapter?.spanCount = (2)
        recyclerView.layoutManager = recyclerLayoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(recyclerViewScrollListener)

        // first item of adapter holds scrollContainer view
        rootLt.removeView(scrollView)
        adapter?.firstItemView = (scrollView)
    }

    /**
     * Shows the share button only for a Sketch Gallery item whose poster is a FullCardImage, then
     * loads the poster and works out its on-screen height.
     */
    fun initPosterImage(expItem: Experience) {
        val shouldShowShareButton = expPageItem.product == ExpProduct.Sketch.name &&
                expPageItem.imageType == ExpImageType.Gallery.name &&
                expPageItem.poster.type == UiElementType.FullCardImage.name

        posterImage.setShareButtonVisibility(shouldShowShareButton)

        if (shouldShowShareButton) {
            posterImage.shareBtnClickCallback = (posterBtnShareClicked)
        }

        posterImage.setOnClickListener {
            posterImage.clickDetected()
        }

        posterImage.initWithUiElement(expItem.poster)
        posterImage.parentFragment = (this)

        //compute poster image height for start button offset
        val imageWidth = (Utils.screenWidth - rootLt.paddingLeft - rootLt.paddingRight)
        // Width over aspect ratio. For example, width 1080 with no padding and aspectRatio 1.5
        // gives a posterHeight of 720.
        posterHeight = (imageWidth * (1 / expItem.poster.aspectRatio.toFloat())).roundToInt()
    }

    /**
     * Levels 1 to 3 set a colour and a localized label, and 9999 hides the badge. Any other value
     * leaves the layout defaults unchanged.
     */
    fun initLod(expItem: Experience) {

        when (expItem.lod) {
            1 -> {
                lodIndicator.setBackgroundColor(Color.parseColor("#00FF88"))
                lodText.text = "levelBeginners".localized()
            }
            2 -> {
                lodIndicator.setBackgroundColor(Color.parseColor("#FFB400"))
                lodText.text = "levelIntermediate".localized()
            }
            3 -> {
                lodIndicator.setBackgroundColor(Color.parseColor("#FF0000"))
                lodText.text = "levelAdvanced".localized()
            }
            9999 -> {
                lodContainer.visibility = View.GONE
            }
        }
    }

    /**
     * Uses the cached related items if present. Otherwise it asks the presenter, whose answer
     * arrives through handleRelatedItems.
     */
    private fun checkRelatedItems(expItem: Experience) {
        if (currentRelatedItems != null) {
            addRelatedItems()
            relatedExperiencesView.visibility = View.VISIBLE
        } else {
            presenter.requestRelatedItems()
        }
    }

    /**
     * Called with the presenter result. A null result hides the related view. The resize is posted
     * so that it runs after linearContainer has been measured with the new content.
     */
    public fun handleRelatedItems(items: RelatedExperiencesDataModel?) {
        currentRelatedItems = items

        addRelatedItems()

        if (currentRelatedItems == null) {
            relatedExperiencesView.visibility = View.GONE
        } else {
            relatedExperiencesView.visibility = View.VISIBLE
        }

        rootView.post {
            updateScrollContainerSize()
        }
    }

    /**
     * Appends one title and body pair to longDescriptionContainer, in the order given by the
     * caller.
     */
    fun addLongDescriptionItem(title: String, body: String) {
        val titleTextView = TextView(context!!).apply {
            text = title

            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = resources.getDimension(R.dimen.exp_page_long_desc_title_top_margin).roundToInt()
                leftMargin = resources.getDimension(R.dimen.exp_page_long_desc_title_left_margin).roundToInt()
            }

            setTextColor(Color.parseColor("#E23864"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.exp_page_long_desc_title_text_size))
            // The body view copies this typeface below, so both views share the same font.
            typeface = ResourcesCompat.getFont(context!!, R.font.font_gafata_regular)
        }

        val bodyTextView = TextView(context!!)
        val tempBody = HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY)
        Utils.setTextViewHTML(context!!, bodyTextView, tempBody)

        bodyTextView.apply {

            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = resources.getDimension(R.dimen.exp_page_long_desc_body_top_margin).roundToInt()
                leftMargin = resources.getDimension(R.dimen.exp_page_long_desc_body_left_margin).roundToInt()
                // Reuses the left margin dimension, so the body is inset equally on both sides.
                rightMargin = resources.getDimension(R.dimen.exp_page_long_desc_body_left_margin).roundToInt()
            }
            // Adds 25dp with a multiplier of 0, so each line is laid out 25dp tall whatever the
            // font metrics.
            setLineSpacing(Utils.dpTopx(25f).toFloat(), 0f)

            setTextColor(Color.parseColor("#4B4B4B"))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.exp_page_long_desc_body_text_size))
            typeface = titleTextView.typeface
        }

        longDescriptionContainer.apply {
            addView(titleTextView)
            addView(bodyTextView)
        }
    }

    /**
     * When the entry just below the top of the back stack is the gallery, the gallery toolbar and
     * the main toolbar are restored before this page leaves. Returns true in every case.
     */
    override fun onBackPressed(): Boolean {
        if (activity!!.supportFragmentManager.backStackEntryCount > 1 &&
                activity!!.supportFragmentManager.getBackStackEntryAt(activity!!.supportFragmentManager.backStackEntryCount - 2).name == GalleryFragment.TAG) {

            val fragment = activity!!.supportFragmentManager.findFragmentByTag(GalleryFragment.TAG)
            if (fragment is GalleryFragment) {
                fragment.configureToolBar(false)
            }
            (activity as MainActivity).showToolBar()
        }
        return true
    }

    override fun runSlideShow(id: String) {
        (activity as MainActivity).runPortraitSlideViewer(
                id, SlideViewerFragment.SlideShowName.simpleSlideShow)
    }

    /**
     * Passes the tapped view's window bounds to the preview as initRect and adds the preview to
     * the back stack.
     */
    override fun showPicPreview(view: View, uri: String) {
        val fragment = PicPreviewFragment.newInstance()
        val coordinates = IntArray(2)
        view.getLocationInWindow(coordinates)

        fragment.imageUri = uri
        fragment.showToolbar = true
        fragment.initRect = Rect(coordinates[0],
                coordinates[1],
                coordinates[0] + view.width,
                coordinates[1] + view.height)

        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.fragment_container, fragment, PicPreviewFragment.TAG)
                ?.addToBackStack(PicPreviewFragment.TAG)
                ?.commit()
    }

    /**
     * Fades in overlayView over 500 ms, then adds the fullscreen gallery at the tapped index. The
     * gallery gets empty callbacks.
     */
    fun showFullscreenGallery(currentPosition: Int, items: ArrayList<String>) {
        overlayView.animate().alpha(1f).setDuration(500)

        val newFragment = FullscreenHorizontalGallery.newInstance(items, false, { _, _ -> }, currentPosition, arrayListOf())

        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.add(R.id.fragment_container, newFragment, FullscreenHorizontalGallery.TAG)
                ?.addToBackStack(FullscreenHorizontalGallery.TAG)
                ?.commit()
    }

    /**
     * Page scrolling. The first non-zero scroll jumps the intro spring to its end and forces full
     * alpha. After that the start button follows the poster bottom until that edge reaches the
     * toolbar, where the button is pinned and the toolbar background turns opaque. For example,
     * toolBarHeight 135, btnStartHeight 150 and padding 60 pin it at 135 - 75 + 60 = 120. With dy
     * 0, only the toolbar alpha changes.
     */
    fun expPageScrolled(offsetY: Int) {

        if (!wasAnimationsCancelled && offsetY != 0) {
            wasAnimationsCancelled = true
            btnStart.clearAnimation()
            startBtnAnimation?.skipToEnd()

            btnStart.alpha = 1f
        }
        //move button based on poster image position
        val coordinates = IntArray(2)
        posterImage.getCorrectLocationInWindow(coordinates)
        val offsetPoint = coordinates[1]

        var newY = offsetPoint + posterHeight - btnStartHeight / 2f

        if (offsetPoint + posterHeight <= toolBarHeight + rootLt.paddingTop) {
            newY = toolBarHeight - btnStartHeight / 2f + rootLt.paddingTop
            toolBarBg.alpha = 1f
        } else {
            toolBarBg.alpha = 0f
        }

        if (offsetY != 0) {
            btnStart.y = newY
        }
    }

    /**
     * Group scrolling: toolbar alpha follows the poster. More members are requested only while
     * scrolling down with the header row off screen and the last visible item within trashHold of
     * the end.
     */
    fun expGroupScrolled(offsetY: Int) {
        // set alpha of toolbar foreground based on poster image location
        val coordinates = IntArray(2)
        posterImage.getCorrectLocationInWindow(coordinates)
        val posterBotpos = coordinates[1] + posterHeight

        if (posterBotpos <= toolBarHeight + rootLt.paddingTop) {
            toolBarBg.alpha = 1f
        } else {
            toolBarBg.alpha = 0f
        }
        //load additional data to group experience
        val lastVisibleItem = recyclerLayoutManager!!.findLastVisibleItemPosition()
        val firstView = recyclerLayoutManager!!.findViewByPosition(0)

        if (firstView == null && offsetY > 0) {
            if (lastVisibleItem + trashHold >= adapter!!.itemCount - 1) {
                presenter.requestNextMembersPart()
            }
        }
    }

    /**
     * Paper scrolling: the same toolbar and paging rules as Group, plus placement of the paper
     * start button.
     */
    fun expPaperScrolled(offsetY: Int) {
        // set alpha of toolbar foreground based on poster image location
        val coordinates = IntArray(2)
        posterImage.getCorrectLocationInWindow(coordinates)
        val posterBotpos = coordinates[1] + posterHeight

        if (posterBotpos <= toolBarHeight + rootLt.paddingTop) {
            toolBarBg.alpha = 1f
        } else {
            toolBarBg.alpha = 0f
        }
        //load additional data to group experience
        val lastVisibleItem = recyclerLayoutManager!!.findLastVisibleItemPosition()
        val firstView = recyclerLayoutManager!!.findViewByPosition(0)

        if (firstView == null && offsetY > 0) {
            if (lastVisibleItem + trashHold >= adapter!!.itemCount - 1) {
                presenter.requestNextMembersPart()
            }
        }

        // check if start paper button can be shown
        if (bottomContainer.visibility == View.VISIBLE) {
            if (!isStartButtonAnimated) {
                val coordinates = IntArray(2)
                pageStep1View.getLocationOnScreen(coordinates)
                var step1ContainerTop = coordinates[1]

                // A top of 0 is treated as a step 1 view not yet filled with data. -10000 keeps
                // the bottom edge above the resting position, so the container stays at rest.
                if (step1ContainerTop == 0) {
                    // initial state without data
                    step1ContainerTop = -10000
                }

                var step1ContainerBottom = step1ContainerTop + pageStep1View.height

                Log.v("scroll_bottom_tag", "step1ContainerTop: " + coordinates[1] + ", step1ContainerHeight: " + pageStep1View.height + ", btnStartInitialPosition: " + btnStartInitialPosition)

                if (step1ContainerBottom > btnStartInitialPosition) {
                    if (step1ContainerBottom < recyclerView.height) {
                        bottomContainer.y = step1ContainerBottom - (btnStartInitialPosition - bottomContainerInitialPosition)
                    } else {
                        bottomContainer.y = recyclerView.height.toFloat()
                    }
                } else {
                    bottomContainer.y = bottomContainerInitialPosition
                }
            }

        } else {
            // Before any selection, Text and PersonalPhoto pages reveal the button once the
            // vertical centre of the step 2 image is inside the window height.
            if (expPageItem.imageType == ExpImageType.Text.name ||
                    expPageItem.imageType == ExpImageType.PersonalPhoto.name) {

                val coordinates = IntArray(2)
                pageStep2View.step2Image.getLocationInWindow(coordinates)
                val pos = coordinates[1] + pageStep2View.step2Image.height / 2

                if (pos < Utils.windowHeight) {
                    showStartPaperButton()
                }
            }
        }
    }

    /**
     * Makes showStartPaperButton run only once until resetPosition clears this flag.
     */
    var wasItemSelected = false
    /**
     * Set on the first non-zero page scroll, after which the intro animation is never cancelled
     * again.
     */
    public var wasAnimationsCancelled = false

    /**
     * Reveals the paper start button once. It starts below its place by its bottom margin plus its
     * own height and springs up to translation 0. The white gradient is sized to the adapter
     * holder height (0 without an adapter) and fades in over 300 ms.
     */
    fun showStartPaperButton() {
        if (wasItemSelected) {
            return
        }
        wasItemSelected = true
        isStartButtonAnimated = true

        btnStartPaper.translationY = resources.getDimension(R.dimen.exp_paper_btn_start_experience_margin_bottom) +
                btnStartPaper.height
        whiteGradient.alpha = 0f

        val whiteGradientLP = whiteGradient.layoutParams
        whiteGradientLP.height = adapter?.holderHeight ?: 0

        bottomContainer.visibility = View.VISIBLE

        SpringAnimation(btnStartPaper, DynamicAnimation.TRANSLATION_Y, 0f).apply {
            spring.dampingRatio = 0.3f
            spring.stiffness = 600f
            addEndListener(DynamicAnimation.OnAnimationEndListener { animation, canceled, value, velocity -> isStartButtonAnimated = false })
            start()
        }

        whiteGradient.animate()
                .alpha(1f)
                .setDuration(300)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction {
                    // The end action can run after the view or activity is gone. In that case,
                    // resources and list heights are not read.
                    view ?: return@withEndAction
                    activity ?: return@withEndAction

                    // For example, list height 1800 with a 300px container gives 1500. A 120px
                    // button with a 40px margin gives 1800 - 120 - 40 = 1640.
                    bottomContainerInitialPosition = recyclerView.height - bottomContainer.height.toFloat()
                    btnStartInitialPosition = recyclerView.height - btnStartPaper.height.toFloat() - resources.getDimension(R.dimen.exp_paper_btn_start_experience_margin_bottom)
                }
    }

    /**
     * Held as a lambda property so initPosterImage can hand it to the poster as its share
     * callback. It shows loading, downloads the poster URL (an empty string when the URL is null)
     * and hands the file to PosterShareCallback (share dialog, or the error box without a file).
     */
    public var posterBtnShareClicked = {
        (activity as MainActivity).showLoading()

        val posterUrl = expPageItem.poster.params.url

        Utils.downloadFile(activity!!, posterUrl ?: "", PosterShareCallback(this))
    }

    /**
     * Copies the measured height of linearContainer into the scrollView layout params and the
     * first adapter item, then refreshes the whole list. Callers post it so that it runs after
     * layout.
     */
    fun updateScrollContainerSize() {
        linearContainerHeight = linearContainer.height

        val lp = scrollView.layoutParams
        lp.height = linearContainerHeight
        scrollView.layoutParams = lp

        adapter?.setFirstElementHeight(linearContainerHeight)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Opens the image preview with this fragment's TAG and the position, sliding in and out from
     * the right, on the back stack.
     */
    fun showFullscreenImageGallery(position: Int) {
        val fragment = GalleryPreviewFragment.newInstance(TAG, position)

        activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.exp_page_container, fragment, GalleryPreviewFragment.TAG)
                .addToBackStack(GalleryPreviewFragment.TAG)
                .commit()
    }

    /**
     * imageType always comes from the page item. Id, name and product each fall back separately to
     * the page item when there is no selection. galleryImg is null in that case.
     */
    override fun startExperienceWithItem(selectedItem: Experience?) {
        val imageType = expPageItem.imageType
        val expId = selectedItem?.id ?: expPageItem.id
        val expName = selectedItem?.name ?: expPageItem.name
        val expType = selectedItem?.product ?: expPageItem.product
        val galleryImg = selectedItem?.galleryImage

        presenter.btnStartTap(imageType, expId, expName, expType, galleryImg)
    }

    /**
     * Copies the adapter items without the null header placeholder. Returns an empty list when
     * there is no adapter.
     */
    override fun getData(): ArrayList<Experience> {
        val items = arrayListOf<Experience>()
        for (item in adapter?.items ?: arrayListOf()) {
            if (item != null) {
                items.add(item)
            }
        }
        return items
    }

    /**
     * Lets the gallery child fetch more members. The new items reach it through the callback.
     */
    override fun requestNextPart(callback: ((items: ArrayList<Experience>) -> Unit)) {
        presenter.requestNextMembersPart(callback)
    }

    /**
     * Selects the item and scrolls it to windowHeight / 2 - windowWidth / 3 from the top. On a
     * 1920 by 1080 window that is 960 - 360 = 600px.
     */
    override fun updatePosition(position: Int) {
        adapter?.selectItemAtPosition(position)
        recyclerLayoutManager?.scrollToPositionWithOffset(position, Utils.windowHeight / 2 - Utils.windowWidth / 3)
    }


    /**
     * Replays the scroll listener with dy 0 after 100 ms. That refreshes the toolbar alpha and the
     * Paper button checks, but never pages or moves the Page start button.
     */
    fun checkScrollAfterResume() {
        recyclerView.postDelayed({
            recyclerViewScrollListener.onScrolled(recyclerView, 0, 0)
        }, 100L)
    }

    /**
     * Clears the selection guard so the paper button can appear again. It also hides the button
     * area, unselects every item and scrolls back to the top.
     */
    fun resetPosition() {
        wasItemSelected = false
        bottomContainer.visibility = View.GONE

        adapter?.items?.forEach {
            it?.isSelected = false
        }
        adapter?.notifyDataSetChanged()

        recyclerLayoutManager?.scrollToPositionWithOffset(0, 0)
    }

    fun showLoading() {
        (activity as MainActivity).showLoading()
    }

    fun hideLoading() {
        (activity as MainActivity).hideLoading()
    }

    /**
     * Opens fine-tuning for this experience on the back stack; its result creates the project.
     */
    fun showFineTuneScreen() {
        val newFragment = FineTunePPFragment.newInstance(FineTuneFragmentCallback, true, expPageItem)

        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.exp_page_container, newFragment, FineTunePPFragment.TAG)
                .addToBackStack(FineTunePPFragment.TAG)
                .commit()
    }

    /**
     * Adds project creation without a back stack entry. It commits allowing state loss, so the
     * commit still happens after the activity state is saved.
     */
    fun createProject(outlineUrl: String, imageUrl: String, originalImageUrl: String, imageId: String, imageName: String) {
        val newFragment = ProjectCreationFragment.newInstance(expPageItem, outlineUrl, imageUrl, originalImageUrl, imageId, imageName) { fragment, project -> ProjectCreationCallback(fragment, project) }

        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.fragment_container, newFragment, ProjectCreationFragment.TAG)
                ?.commitAllowingStateLoss()
    }

    /**
     * Resets three help flags and stores the project. It then updates the remote settings and the
     * local kit on a background coroutine. When that job completes, the project opens on the UI
     * thread: the Stages flow configured for the product starts a sketch project, and any other
     * flow starts the paper slideshow.
     */
    fun projectCreated(project: Project) {
        AppConfig.setWasLearnTosketchShowedForEventUser(false)
        AppConfig.setWasRemovedMessageShowed(false)
        AppConfig.setWasColorHelpTextShowed(false)
        AppConfig.setCurrentProject(project)

        GlobalScope.launch {
            updateSettingsProjectId(project.id)

            UserSettingsModel.updateLocalKit(project.kitVersion)
        }.invokeOnCompletion {
            //open new project
            activity?.runOnUiThread {
                if (AppConfig.getStringByPath("products/${expPageItem.product ?: ""}/flow") == ExpFlow.Stages.name) {
                    (activity as MainActivity).startSketchProject(project)
                } else {
                    (activity as MainActivity).startPaperSlideShow(project)
                }
            }
        }
    }

    /**
     * Returns early when the stored token is an empty string. Otherwise it sends
     * {"settings":{"currentProject":id},"cat":"general"}. Errors are printed and swallowed, so
     * projectCreated still continues to open the project.
     */
    private suspend fun updateSettingsProjectId(projectId: String) {
        val token = AppConfig.getToken()
        if (token == "") return

        val jsonObject = JsonObject()
        val jsonObjectSettings = JsonObject()
        jsonObjectSettings.addProperty("currentProject", projectId)
        jsonObject.add("settings", jsonObjectSettings)
        jsonObject.addProperty("cat", "general")

        try {
            val service = API.instance()
            service.updateSettings(jsonObject)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds the text editor without a back stack entry. Its result arrives through
     * onTextEditorResult.
     */
    fun showTextEditorFragment(imageUri: String) {
        val newFragment = TextEditorFragment.newInstance(imageUri, TextEditorCallback)

        activity?.supportFragmentManager?.beginTransaction()
                ?.add(R.id.fragment_container, newFragment, TextEditorFragment.TAG)
                ?.commit()
    }

    /**
     * Shows the overlay and loading, then creates the project from the edited image and outline,
     * with empty original URL, id and name.
     */
    fun onTextEditorResult(imageUri: String, outlineUri: String) {
        (activity as MainActivity).showLoadingOverlay()
        (activity as MainActivity).showLoading()
        createProject(outlineUri, imageUri, "", "", "")
    }


    /**
     * Appends a batch to the adapter, then updates the UI on the UI thread. A non-empty batch sets
     * the label to the number of members loaded so far and fades in the badge hidden by initGroupUI.
     */
    fun addGroupItems(items: ArrayList<Experience>) {
        adapter!!.addItems(ArrayList<Experience?>(items))

        activity?.runOnUiThread {
            if (items.size != 0) {
                val toDisplay = "ArtworksAvailable".localized(getData().size)
                lodText.text = toDisplay
                lodContainer.animate().alpha(1f).setDuration(100)
            }

            adapter?.notifyDataSetChanged()
        }
    }


    /**
     * Builds the related view at poster width. A related-item click saves the scroll state and
     * opens that experience as a new page on the back stack.
     */
    fun addRelatedItems() {
        if (currentRelatedItems == null) {
            return
        }

        relatedExperiencesView.apply {
            init(Utils.screenWidth - rootLt.paddingLeft - rootLt.paddingRight,
                    currentRelatedItems!!.related)

            experienceClicked = { relatedExperience ->
                //for save scroll position
                lastScrollPosition = scrollView.scrollY
                lastStartButtonPosition = btnStart.y
                lastToolBarBgAlpha = toolBarBg.alpha

                // pick the container: gallery holder if it is in the back stack
                val backStackCount = activity!!.supportFragmentManager.backStackEntryCount

                var isGalleryFragmentHolderExists = false

                if (backStackCount > 0) {
                    for (i in 0 until backStackCount) {
                        val entry = activity!!.supportFragmentManager.getBackStackEntryAt(i)
                        if (entry.name == GalleryFragment.TAG) {
                            isGalleryFragmentHolderExists = true
                            break
                        }
                    }
                }

                val activeContainerId = if (isGalleryFragmentHolderExists) {
                    R.id.gallery_fragment_container
                } else {
                    R.id.exp_page_container
                }

                activity!!.supportFragmentManager
                        .beginTransaction()
                        .add(activeContainerId, newInstance(relatedExperience), TAG)
                        .addToBackStack(TAG)
                        .commit()
            }
        }
    }

    companion object {

        // argument key holding the experience serialized to JSON
        private const val EXP_ITEM = "EXP_ITEM"

        @JvmStatic
        fun newInstance(expItem: Experience): ExpPageFragment {
            val fragment = ExpPageFragment()

            val args = Bundle()
            args.putString(EXP_ITEM, Gson().toJson(expItem))

            fragment.arguments = args
            return fragment
        }

        /**
         * Shared by every instance, so each page opened from here adds another back stack entry
         * with this same name.
         */
        val TAG = "ExpFragment"
    }

}
