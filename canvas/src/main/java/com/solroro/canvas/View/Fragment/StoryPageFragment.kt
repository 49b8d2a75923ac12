/*
 * Shows a story detail page that starts from two images already on screen elsewhere and animates
 * copies of them into place, alongside a user quote, a like toggle and a list of technique cards.
 * The caller sets the source image views, the story model, the palette, the slides and the
 * callbacks before the view is created. onCreateView copies each source's size and drawable,
 * places the image container at the first source's window position, and hides the sources. onStart
 * then plays the entry animation. Back press plays it in reverse, shows the sources again and
 * removes the fragment. The like state is stored per story id in AppConfig and reported to
 * analytics.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solroro.canvas.Adapter.SlideAdapter
import com.solroro.canvas.Model.DataModels.Action
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Model.DataModels.Technique
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes.Event
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes.Parameter
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.getElasticOut
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Extensions.getCorrectLocationInWindow
import com.solroro.canvas.Utils.Utils.calculateMinWidthScaledValue
import com.solroro.canvas.Utils.Utils.calculateWidthScaledValue
import com.solroro.canvas.View.Activity.MainActivity
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.cache.common.CacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.request.ImageRequest

/**
 * Fields such as srcImage1, srcImage2, storyModel, currentPalette, blendSlides and the two
 * callbacks are read in onCreateView and the animations. They therefore have to be assigned on the
 * instance before it is added, because newInstance takes no arguments.
 */
class StoryPageFragment : Fragment(), BaseFragment {
    /**
     * Scaled height given to the toolbar spacer. It is also subtracted when initImagesY converts a
     * window position into a translation inside this layout.
     */
    val toolBarHeight = calculateMinWidthScaledValue(120)

    /**
     * Fixed top margin of the images container. It is subtracted from the source's window y so
     * that the container's translation lands exactly on the source image.
     */
    val imagesTopMargin = calculateMinWidthScaledValue(104f)

    lateinit var rootView: View
    lateinit var background: View
    /**
     * Views owned by the previous screen and possibly null. They are hidden while this page is
     * shown and made visible again only at the end of the back animation.
     */
    var srcImage1: SimpleDraweeView? = null
    var srcImage2: SimpleDraweeView? = null
    lateinit var image1: ImageView
    lateinit var image2: ImageView
    lateinit var likeContainer: View
    lateinit var imageHeart: ImageView
    lateinit var likeText: TextView
    lateinit var userQuoteText: TextView
    lateinit var userNameAndLocationText: TextView

    lateinit var leftBottomContainer: View
    lateinit var imagesContainer: View
    lateinit var techniquesContainer: LinearLayout
    lateinit var toolBarSpace: View

    /**
     * Translation that puts the images container over the source image. For example, a source at
     * window y 900 with toolBarHeight 120 and imagesTopMargin 104 gives 676. The entry animation
     * moves from this value to 0 and the back animation returns to it.
     */
    var initImagesY = 0f
    /**
     * Technique cards in creation order. The index in this list sets each card's stagger delay in
     * startAnimations.
     */
    var techniquesViews = ArrayList<View>()

    /**
     * Mirrors the heart icon state. It is set to true in onCreateView when AppConfig already
     * records this story as liked.
     */
    var isLikeSelected = false

    /**
     * Decoded from Fresco's disk cache for the first two thumbnails. A bitmap stays null when
     * fewer than two thumbnails exist or its file is not cached, and it is passed to the preview
     * as-is.
     */
    var bitmap1: Bitmap? = null
    var bitmap2: Bitmap? = null

    var storyModel: Action? = null
    var currentPalette: ColorPaletteDataModel? = null
    var blendSlides: HashMap<String, List<SlideAdapter.Slide>>? = null

    /**
     * Invoked first thing in startAnimations and runBackPressAnimation respectively, so the caller
     * can animate its own views in step.
     */
    var animationStartCallback: (() -> Unit)? = null
    var animationReverseStartCallback: (() -> Unit)? = null

    var extraInstructionsKey = ""

    /**
     * When true, the StageFragment toolbar is shown when this page is created and hidden on back
     * press. The toolbar change only happens if a StageFragment is found under its tag.
     */
    var needToolBarAnimation = false

    /**
     * Toggles the like state. Unliking stops any running heart animation and switches the icon at
     * once. Liking saves the state first, shrinks the heart to half size over 166 ms and swaps the
     * icon, then springs it back to full size over 1000 ms with an elastic curve. Either branch
     * logs its event with the title and id. An empty string stands in for a missing story or id in
     * both storage and logging.
     */
    var likeClicked: (View) -> Unit = {
        val event: Event
        if (isLikeSelected) {
            event = Event.inspirationStoryUnfavorite
            isLikeSelected = false
            imageHeart.animate().cancel()
            imageHeart.scaleX = 1f
            imageHeart.scaleY = 1f
            imageHeart.setImageResource(R.drawable.ic_heart_off)
            AppConfig.setIsStoryLiked(storyModel?.params?.id ?: "", false)
        } else {
            event = Event.inspirationStoryFavorite
            AppConfig.setIsStoryLiked(storyModel?.params?.id ?: "", true)
            isLikeSelected = true
            // The icon swap waits for the shrink's end action, so the new image appears while the
            // heart is at half size.
            imageHeart.animate().scaleX(.5f).scaleY(.5f).setDuration(166).setInterpolator(DecelerateInterpolator()).withEndAction {
                imageHeart.setImageResource(R.drawable.ic_heart_on)
                imageHeart.animate().scaleX(1f).scaleY(1f).setDuration(1000).setInterpolator { getElasticOut(it) }
            }
        }
        AnalyticsUtils.logAmplitudeEvent(event, mapOf(
                Parameter.title to (storyModel?.title ?: ""),
                Parameter.id to (storyModel?.params?.id ?: "")))
    }

    /**
     * Reads the source views' width, height and window location, so the sources must already be
     * laid out when this runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_story_page, container, false)

        background = rootView.findViewById(R.id.background)
        image1 = rootView.findViewById(R.id.image1)
        image2 = rootView.findViewById(R.id.image2)
        toolBarSpace = rootView.findViewById(R.id.toolbar)
        leftBottomContainer = rootView.findViewById(R.id.left_bottom_container)
        userQuoteText = rootView.findViewById(R.id.user_quote)
        userNameAndLocationText = rootView.findViewById(R.id.user_name_and_location)
        likeContainer = rootView.findViewById(R.id.like_container)
        imageHeart = rootView.findViewById(R.id.image_heart)
        likeText = rootView.findViewById(R.id.like_text)
        imagesContainer = rootView.findViewById(R.id.images_container)
        techniquesContainer = rootView.findViewById(R.id.techniques_container)

        configureToolBar(true)

        // Kept invisible until the text fade starts in startAnimations. It is hidden again as the
        // first step of the back animation.
        background.visibility = View.INVISIBLE

        storyModel?.let {
            userQuoteText.text = it.params.userQuote
            userNameAndLocationText.text = it.params.username + ", " + it.params.userLocation
            // Joins two localized fragments around the username to form the like label.
            likeText.text = "iLike1".localized().toString() + " " + it.params.username + " " + "iLike2".localized()
        }

        // Sizes are given in raw pixels because the scaled helpers already return pixel values.
        userQuoteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateMinWidthScaledValue(44.2f))
        userNameAndLocationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateMinWidthScaledValue(44.2f))
        likeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateMinWidthScaledValue(46.8f))

        (userNameAndLocationText.layoutParams as ViewGroup.MarginLayoutParams).topMargin = calculateMinWidthScaledValue(40)
        (likeContainer.layoutParams as ViewGroup.MarginLayoutParams).topMargin = calculateMinWidthScaledValue(40)
        (likeContainer.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = calculateMinWidthScaledValue(40)
        (likeText.layoutParams as ViewGroup.MarginLayoutParams).marginStart = calculateMinWidthScaledValue(29)

        imageHeart.layoutParams.height = calculateMinWidthScaledValue(60)
        imageHeart.layoutParams.width = calculateMinWidthScaledValue(60)

        likeContainer.setOnClickListener(likeClicked)

        // Starts transparent so that startAnimations can fade it in.
        leftBottomContainer.alpha = 0f

        calculateMinWidthScaledValue(30)

        toolBarSpace.layoutParams.height = toolBarHeight

        //Images

        srcImage1?.visibility = View.INVISIBLE
        // The sources are hidden so that only the copies in this layout are visible while they
        // move.
        srcImage2?.visibility = View.INVISIBLE

        val initImagesPos = IntArray(2)
        // Fills the array with srcImage1's window x and y. If srcImage1 is null, both stay 0.
        srcImage1?.getCorrectLocationInWindow(initImagesPos)

        (imagesContainer.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = initImagesPos[0]
        (imagesContainer.layoutParams as ViewGroup.MarginLayoutParams).topMargin = Math.round(imagesTopMargin)

        // Uses the window y from the line above together with the two scaled offsets.
        initImagesY = initImagesPos[1] - toolBarHeight - imagesTopMargin

        // The container starts over the source image, and startAnimations slides it to 0.
        imagesContainer.translationY = initImagesY

        (image2.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = calculateMinWidthScaledValue(20)

        // Both copies take the source dimensions, so the moving images match the originals in
        // size.
        placeImage(srcImage1, image1)
        placeImage(srcImage2, image2)

        // Two image widths plus the same scaled 20 gap used as image2's left margin, so the text
        // block spans both images. This uses image1's size for both images.
        leftBottomContainer.layoutParams.width = image1.layoutParams.width * 2 + calculateMinWidthScaledValue(20)
        (leftBottomContainer.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = (imagesContainer.layoutParams as ViewGroup.MarginLayoutParams).leftMargin
        (leftBottomContainer.layoutParams as ViewGroup.MarginLayoutParams).topMargin = calculateMinWidthScaledValue(59)

        //Techniques

        if (storyModel?.params?.techniques != null)
            // Cards are added in list order, which is also the order of the stagger in
            // startAnimations.
            storyModel?.params?.techniques?.forEach { createTechniqueView(it) }

        // Bitmaps are looked up only when at least two thumbnails exist; otherwise both stay null.
        if ((storyModel?.thumbnails?.size ?: 0) >= 2) {
            bitmap1 = getBitmapFromCache(storyModel?.thumbnails?.get(0)?.url ?: "")
            bitmap2 = getBitmapFromCache(storyModel?.thumbnails?.get(1)?.url ?: "")
        }

        image1.setOnClickListener { showPicPreview(image1, bitmap1) }
        image2.setOnClickListener { showPicPreview(image2, bitmap2) }

        // Restores the saved like state for this story id without playing an animation.
        if (AppConfig.isStoryLiked(storyModel?.params?.id ?: "")) {
            isLikeSelected = true
            imageHeart.setImageResource(R.drawable.ic_heart_on)
        }

        return rootView
    }

    /**
     * isFirstTime is not used. The only effect is showing the StageFragment toolbar when
     * needToolBarAnimation is set.
     */
    override fun configureToolBar(isFirstTime: Boolean) {
        if (needToolBarAnimation) activity?.supportFragmentManager?.findFragmentByTag(StageFragment.TAG)?.let {
            if (it is StageFragment) it.showToolBar()
        }
    }

    /**
     * Builds the encoded cache key Fresco uses for this URI and checks the main disk cache. On a
     * hit it decodes the cached file directly; otherwise it returns null. The resource is cast to
     * FileBinaryResource to get its file path.
     */
    fun getBitmapFromCache(url: String): Bitmap? {
        val imageRequest = ImageRequest.fromUri(url) ?: return null
        val cacheKey: CacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, context)
        if (ImagePipelineFactory.getInstance().mainFileCache.hasKey(cacheKey)) {
            val binaryResource = ImagePipelineFactory.getInstance().mainFileCache.getResource(cacheKey)
            return BitmapFactory.decodeFile((binaryResource as FileBinaryResource).file.path)
        }
        return null
    }

    /**
     * Gives the preview a start rectangle in window coordinates, built from the view's location
     * and current size. The preview is added over fragment_container and pushed onto the back
     * stack, so back returns to this page.
     */
    fun showPicPreview(imageView: ImageView, bitmap: Bitmap?) {
        val targetFragment = PicPreviewFragment.newInstance()
        targetFragment.parentFragmentTag = StageFragment.TAG
        val position = IntArray(2)
        imageView.getCorrectLocationInWindow(position)
        targetFragment.image = bitmap
        targetFragment.initRect = Rect(position[0], position[1], position[0] + imageView.width, position[1] + imageView.height)
        activity?.let {
            it.supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, targetFragment, PicPreviewFragment.TAG)
                    .addToBackStack(PicPreviewFragment.TAG)
                    .commit()
        }
    }

    /**
     * Runs every time the fragment is started, so the entry animation plays again after the
     * fragment returns from the stopped state.
     */
    override fun onStart() {
        super.onStart()
        startAnimations()
    }

    fun createTechniqueView(item: Technique) {
        // Inflated without a parent, so the layout params are set explicitly just below.
        val techniqueView = LayoutInflater.from(context).inflate(R.layout.item_technique, null)
        techniqueView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        (techniqueView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = calculateMinWidthScaledValue(79)
        (techniqueView.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = calculateMinWidthScaledValue(50)
        (techniqueView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = calculateMinWidthScaledValue(96)

        val shadowView = techniqueView.findViewById<View>(R.id.shadow_view)
        (shadowView.layoutParams as ViewGroup.MarginLayoutParams).topMargin = calculateWidthScaledValue(32)
        (shadowView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin = calculateWidthScaledValue(32)
        (shadowView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = calculateWidthScaledValue(32)
        (shadowView.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = calculateWidthScaledValue(32)

        val headerText = techniqueView.findViewById<TextView>(R.id.header_text)
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateMinWidthScaledValue(52f))
        headerText.text = item.realSlideShow?.slideshow?.title ?: ""
        // Hides the header when the slideshow has no title, so no empty gap is left.
        if (headerText.text == "") headerText.visibility = View.GONE
        (headerText.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = calculateMinWidthScaledValue(34)

        val bodyText = techniqueView.findViewById<TextView>(R.id.body_text)
        bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculateMinWidthScaledValue(47f))
        bodyText.text = item.text

        val image = techniqueView.findViewById<SimpleDraweeView>(R.id.image)
        image.layoutParams.width = calculateWidthScaledValue(158)
        image.layoutParams.height = image.layoutParams.width
        (image.layoutParams as ViewGroup.MarginLayoutParams).marginStart = calculateMinWidthScaledValue(51)
        // Loads a bundled animated asset with autoplay turned off.
        val uri = Uri.parse("asset:///tap_out.webp")
        image.controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(false).build()

        // Copies the technique's slides into a new list and opens the slide viewer with this
        // page's palette, blend slides and extra key. The call casts the host activity to
        // MainActivity.
        techniqueView.setOnClickListener {
            val slideList = ArrayList<SlideShowDataModel.Slide>()
            slideList.addAll(item.realSlideShow?.slideshow?.slides ?: ArrayList())
            (activity as MainActivity).runSlideViewer("", null, false, slideList, true,
                    false, true, currentPalette, blendSlides, extraInstructionsKey, false, null)
        }

        // Starts transparent until the staggered reveal in startAnimations.
        techniqueView.alpha = 0f

        techniquesViews.add(techniqueView)

        techniquesContainer.addView(techniqueView)
    }

    /**
     * Does nothing when the source is null. Otherwise it copies the source's current pixel size
     * and puts the same drawable instance into the destination view.
     */
    fun placeImage(srcImage: SimpleDraweeView?, dstImage: ImageView) {
        if (srcImage == null) return
        dstImage.layoutParams.width = srcImage.width
        dstImage.layoutParams.height = srcImage.height
        dstImage.setImageDrawable(srcImage.drawable)
    }

    /**
     * Fires the start callback, then fades in the text block after a 333 ms delay, making the
     * background visible as that fade begins. At the same time the images slide to translation 0
     * over 500 ms, tilting to 3 degrees and back in two 250 ms steps. When the slide ends, the
     * technique cards appear one after another.
     */
    fun startAnimations() {
        animationStartCallback?.invoke()

        leftBottomContainer.animate().alpha(1f).setDuration(333).setStartDelay(333).withStartAction {
            background.visibility = View.VISIBLE
        }

        imagesContainer.animate().translationY(0f).setDuration(500).setInterpolator(AccelerateDecelerateInterpolator())
                .withStartAction {
                    imagesContainer.animate().rotation(3f).setDuration(250).setInterpolator(AccelerateInterpolator()).withEndAction {
                        imagesContainer.animate().rotation(0f).setInterpolator(DecelerateInterpolator()).setDuration(250)
                    }
                }
                .withEndAction {
                    // Each card waits 166 ms times its index: 0, 166 and 332 ms for the first
                    // three cards.
                    var i = 0
                    for (view in techniquesViews) {
                        // Cards start 100 scaled units lower and rise into place while they fade
                        // in.
                        view.translationY = calculateMinWidthScaledValue(100f)
                        view.animate().alpha(1f).translationY(0f).setDuration(166).setStartDelay(166 * i++.toLong())
                    }
                }
    }

    /**
     * Reverses the entry animation. It hides the background, fires the reverse callback, unlocks
     * StageFragment scrolling and hides its toolbar if needed, fades out the text and cards, and
     * slides the images back to initImagesY with the same tilt.
     */
    fun runBackPressAnimation() {
        background.visibility = View.INVISIBLE

        animationReverseStartCallback?.invoke()

        val fragment = activity?.supportFragmentManager?.findFragmentByTag(StageFragment.TAG)
        val needToChangeScroll = fragment is StageFragment

        if (needToChangeScroll)
            (fragment as StageFragment).isScrollLocked = false

        if (needToolBarAnimation && needToChangeScroll)
            (fragment as StageFragment).hideToolBar()

        leftBottomContainer.animate().alpha(0f).setStartDelay(0).setDuration(333).setInterpolator(DecelerateInterpolator())
        techniquesContainer.animate().alpha(0f).setDuration(333)
        imagesContainer.animate().translationY(initImagesY).setDuration(500).setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction {
                    // Elevation is reset before the sources reappear underneath the copies.
                    image1.elevation = 0f
                    image2.elevation = 0f
                    srcImage1?.visibility = View.VISIBLE
                    srcImage2?.visibility = View.VISIBLE
                    // Removes this fragment 166 ms after the slide back ends. This is a plain
                    // transaction, not a back stack pop.
                    Handler().postDelayed({ activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss() }, 166)
                }
                .withStartAction {
                    imagesContainer.animate().rotation(3f).setDuration(250).setInterpolator(AccelerateInterpolator()).withEndAction {
                        imagesContainer.animate().rotation(0f).setInterpolator(DecelerateInterpolator()).setDuration(250)
                    }
                }
    }

    /**
     * Returns false after starting the reverse animation. The page removes itself once the
     * animation ends.
     */
    override fun onBackPressed(): Boolean {
        runBackPressAnimation()
        return false
    }

    companion object {
        /**
         * Tag that other code can use to look up this fragment.
         */
        val TAG = "STORY_PAGE_FRAGMENT"

        fun newInstance() = StoryPageFragment()
    }
}
