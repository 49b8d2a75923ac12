/*
 * Shows the screen that appears after a project is finished. newInstance packs a preview path, an
 * optional timelapse path and the project as JSON into the arguments, and onCreate restores them
 * before onCreateView reads them. onCreateView binds the header, the buttons and the buy section.
 * It then fills one container with either a video section or a photo section, chosen by whether a
 * timelapse path was given. A delayed intro fades in the titles, plays two sounds and reveals a
 * heart animation, and back presses are sent to the slideshow's last slide instead.
 */
package com.solroro.canvas.View.Fragment

import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Layout.FinishPageSections.BuySection
import com.solroro.canvas.View.Layout.FinishPageSections.PhotoSection
import com.solroro.canvas.View.Layout.FinishPageSections.VideoSection
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson

import java.io.File

class FinishPageFragment : Fragment(), BaseFragment {

    /**
     * Restored from JSON in onCreate; onCreateView reads its product and experience, so the
     * fragment relies on arguments built by newInstance.
     */
    private lateinit var mProject: Project
    lateinit var rootView: View
    lateinit var btnBack: View
    lateinit var btnHelp: View
    lateinit var btnSavedVideos: ImageView
    lateinit var firstSectionContainer: FrameLayout
    /**
     * An empty string means no timelapse, and onCreateView then shows the photo section instead of
     * the video section.
     */
    var timelapseUrl: String = ""
    var previewUrl: String = ""
    var photoSection : PhotoSection? = null
    lateinit var buySection: BuySection
    lateinit var buySectionSeparator: View
    lateinit var headerText: TextView
    lateinit var subtitleText: TextView
    lateinit var heartAnimation: SimpleDraweeView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exception while reading or parsing is only printed, so fields keep whatever values
        // were assigned before the failure.
        arguments?.let {
            try {
                timelapseUrl = it.getString(TIME_LAPSE_URL) ?: ""
                previewUrl = it.getString(PREVIEW_URL) ?: ""
                mProject = Gson().fromJson(it.getString(PROJECT),
                    Project::class.java)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set whenever a view is created and cleared in onDestroy.
        AppConfig.wasLastScreenFinishPage = true
        rootView =
            inflater.inflate(R.layout.fragment_finish_page, container, false)


        headerText = rootView.findViewById<TextView>(R.id.header_text)
        subtitleText = rootView.findViewById<TextView>(R.id.subtitle_text)
        heartAnimation = rootView.findViewById<SimpleDraweeView>(R.id.heart_animation)
        firstSectionContainer = rootView.findViewById(R.id.first_section_container)
        btnBack = rootView.findViewById(R.id.btn_back)
        btnHelp = rootView.findViewById(R.id.btn_help)
        buySection = rootView.findViewById<BuySection>(R.id.buy_section)
        buySectionSeparator = rootView.findViewById<View>(R.id.buy_section_separator)
        btnSavedVideos = rootView.findViewById(R.id.btn_saved_videos)

        checkSavedVideosButtonColor()

        // Builds the config path from the project's product, e.g. product "x" gives
        // "products/x/sku/refill" and a null product gives "products//sku/refill"; a null lookup
        // becomes "", and a false result from setProductSku hides both the buy section and its
        // separator.
        val sku =AppConfig.getStringByPath("products/${mProject.product ?: ""}/sku/refill")
        val isSkuExist = buySection.setProductSku(sku ?: "")
        if (!isSkuExist){
            hideBuySection()
        }

        btnSavedVideos.setOnClickListener {
            (activity as MainActivity).showSavedVideosScreen()
        }
        // hide text for animation
        headerText.text = "FinalTitle".localized()
        subtitleText.text = "FinalSubtitle".localized()
        // Titles start transparent and 30dp lower; initHeartAnimation later animates them back to
        // alpha 1 and translation 0.
        headerText.alpha = 0f
        subtitleText.alpha = 0f
        headerText.translationY =  Utils.dpTopx(30f).toFloat()
        subtitleText.translationY = Utils.dpTopx(30f).toFloat()

        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        btnHelp.setOnClickListener {
            IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
        }

        // Must run after the titles are bound and offset above, since its delayed callback
        // animates them.
        initHeartAnimation()

        // Exactly one of the two sections is added to firstSectionContainer here.
        if (timelapseUrl != "") {
            showVideoSection()
        } else {
            showImageSection()
        }

            AnalyticsUtils.logAmplitudeScreen(
                AnalyticsTypes.Screen.projectFinal,
                hashMapOf(
                    AnalyticsTypes.Parameter.exp_name to mProject.experience.name,
                    AnalyticsTypes.Parameter.product to mProject.product
                ))


        return rootView
    }

    fun hideBuySection() {
        buySection.visibility = View.GONE
        buySectionSeparator.visibility = View.GONE
    }

    fun initHeartAnimation() {
        // The animated webp is loaded from assets and autoplays, but the view starts INVISIBLE, so
        // the animation is not seen until the subtitle animation ends.
        val uri = Uri.parse("asset:///line_with_heart.webp")
        val controller = Fresco.newDraweeControllerBuilder()
            .setUri(uri)
            .setAutoPlayAnimations(true)
            .build()
        heartAnimation.apply {
            // Fresco's aspectRatio is width divided by height, so the view's height is derived
            // from its width.
            aspectRatio = 17.142857f
            this.controller = controller
            this.visibility = View.INVISIBLE
        }

        // Both players are created up front so the delayed callbacks only need to call start.
        val soundA = MediaPlayer.create(requireContext(), R.raw.final_sound_a)
        val soundB = MediaPlayer.create(requireContext(), R.raw.final_sound_b)
        soundA.setOnCompletionListener { it.release() }
        soundB.setOnCompletionListener { it.release() }

        // Timeline: at 500 ms sound A starts and both titles animate for 500 ms; at about 1000 ms
        // the subtitle's end action shows the heart and starts sound B.
        Handler(Looper.getMainLooper()).postDelayed({
            soundA.start()
            headerText.animate()
                .alpha(1f)
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(500)
            subtitleText.animate()
                .alpha(1f)
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(500)
                .withEndAction {
                    heartAnimation.visibility = View.VISIBLE
                    soundB.start()
                }
        }, 500)
    }

    /**
     * If no file exists at the timelapse path, the video section is swapped for the photo section.
     */
    fun checkIfTimelapseExist() {
        val file = File(timelapseUrl)
        if (!file.exists()) {
            replaceVideoSectionWithImage()
        }
    }

    fun replaceVideoSectionWithImage() {
        // Clearing first leaves the photo section as the container's only child.
        firstSectionContainer.removeAllViews()
        showImageSection()
    }

    fun showVideoSection() {
        // The click callback adds VideoEditorFragment over fragment_container with add, so this
        // fragment stays underneath. The back stack entry makes a pop return here, sliding in from
        // the right on entry and out to the right on pop.
        val videoSection = VideoSection(context!!, timelapseUrl) {
            val videoEditorFragment = VideoEditorFragment.newInstance(timelapseUrl)
            activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    0,
                    0,
                    R.anim.slide_out_right
                )
                .add(R.id.fragment_container, videoEditorFragment, VideoEditorFragment.TAG)
                .addToBackStack(VideoEditorFragment.TAG)
                .commit()
        }
        firstSectionContainer.addView(videoSection)
    }

    fun showImageSection() {
        // Kept in a field, unlike the video section, which is only held by the container.
        photoSection = PhotoSection(context!!, previewUrl)
        firstSectionContainer.addView(photoSection)
    }

    fun checkSavedVideosButtonColor() {
        // With the config flag set, the icon is tinted with SRC_IN; otherwise the filter is
        // cleared so the drawable's own colors show.
        if (AppConfig.showActiveSavedVideosIcon){
            btnSavedVideos.setColorFilter(Color.parseColor("#EA2553"), PorterDuff.Mode.SRC_IN)
        }else{
            btnSavedVideos.setColorFilter(null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AppConfig.wasLastScreenFinishPage = false

    }

    /**
     * Always returns true, so back counts as handled even when no slideshow fragment with that tag
     * is found.
     */
    override fun onBackPressed(): Boolean {
        // instead of back, go to the portrait slideshow last slide
        val slideshowFragment = activity?.supportFragmentManager
            ?.findFragmentByTag(PortraitSlideShowControllerFragment.TAG)
        if (slideshowFragment is PortraitSlideShowControllerFragment) {
            slideshowFragment.goToLastSlide()
        }

        return true
    }

    companion object {
        val TAG = "FinishPageFragment"
        private const val TIME_LAPSE_URL = "TIME_LAPSE_URL"
        private const val PREVIEW_URL = "PREVIEW_URL"
        private const val PROJECT = "PROJECT"

        /**
         * The keys match the ones onCreate reads; the project makes a Gson round trip, so onCreate
         * builds a new Project from its JSON.
         */
        @JvmStatic
        fun newInstance(previewUrl: String, timelapseUrl: String, project: Project) =
            FinishPageFragment().apply {
                arguments = Bundle().apply {
                    putString(TIME_LAPSE_URL, timelapseUrl)
                    putString(PREVIEW_URL, previewUrl)
                    putString(PROJECT, Gson().toJson(project))
                }
            }
    }
}
