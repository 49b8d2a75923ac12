/*
 * Shows a slideshow as a horizontal list that moves one page at a time, built from slides fetched
 * by id, and keeps a parent controller informed as the user moves through it. onCreate reads the
 * arguments that newInstance wrote. onCreateView wires the buttons and the RecyclerView with a
 * pager snap helper, then getSlides fills the adapter with the fetched slides plus a trailing null
 * item. Each time scrolling settles, onSnapPositionChangedIdle reports the current position to the
 * controller. The skip animations update the snap listener's position and repeat that callback
 * themselves. Nothing in this class assigns controllerFragment, and every call through it is
 * skipped while it is null.
 */
package com.solroro.canvas.View.Fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.SnapHelper

import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.R
import com.solroro.canvas.Adapter.PortraitSlideAdapter
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.CustomListener.SnapOnScrollListener
import com.solroro.canvas.Utils.Extensions.OnSnapPositionChangeListener
import com.solroro.canvas.Utils.Extensions.ScrollXProperty
import com.solroro.canvas.Utils.Extensions.attachSnapHelperWithListener
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Layout.SlideView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PortraitSlideViewerFragment: Fragment() {
    lateinit var rootView: View
    lateinit var recyclerView: RecyclerViewBouncy

    lateinit var layoutManager: LinearLayoutManager
    lateinit var snapHelper: SnapHelper

    /**
     * Used in getSlides as the url of AR slides whose own url is empty, but only in the
     * expPaperSlideShow.
     */
    var arUrl = ""

    /**
     * Copied from the fetched slideshow and sent with the slideViewerStarted analytics event.
     */
    var realId = ""
    var realName = ""

    var adapter: PortraitSlideAdapter? = null
    /**
     * Kept so the skip animations can call setSnapPosition after a programmatic scroll, since that
     * scroll does not pass through the snap helper.
     */
    var idleListener: SnapOnScrollListener? = null

    lateinit var btnClose: View
    lateinit var btnHelp: View
    lateinit var btnSkipBack: View
    lateinit var btnSkipForward: View
    lateinit var btnOriginalImage: View

    /**
     * Set to false while a skip animation runs and back to true in onAnimationEnd, so repeated
     * taps cannot stack scroll animations.
     */
    var isSkipForwardClickable = true
    var isSkipBackClickable = true

    var controllerFragment: PortraitSlideShowControllerFragment? = null

    /**
     * Stays null when the argument is empty or names no enum constant, because valueOf throws and
     * the exception is swallowed.
     */
    var slideShowName: SlideViewerFragment.SlideShowName? = null

    private var slideShowId: String = ""

    /**
     * When true, the controller's checkResumeState picks the starting slide; otherwise getSlides
     * reports position 1 itself.
     */
    var resumeState = false

    var hasArSlide = false

    /**
     * Ignores the success flag: it always hides the loading overlay and passes the timelapse id on
     * to the controller.
     */
    var videoSaved: (success: Boolean, timelapseId: String) -> Unit = { _, timelapseId ->
        hideLoading()
        setLastTimelapseId(timelapseId)
    }

    /**
     * The same list handed to the adapter, trailing null item included.
     */
    var currentItems: ArrayList<SlideShowDataModel.Slide?> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments every field keeps its default, so the fetch runs with an empty id.
        arguments?.let {
            slideShowId = it.getString("SLIDE_SHOW_ID", "")
            resumeState = it.getBoolean("RESUME_STATE", false)
            arUrl = it.getString("AR_URL", "")

            try {
                val slideShowName = it.getString("SLIDE_SHOW_NAME", "")
                // newInstance writes an empty string for a null name, and valueOf("") throws,
                // which leaves slideShowName null.
                this.slideShowName = SlideViewerFragment.SlideShowName.valueOf(slideShowName)
            } catch (e: Exception) { }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_portrait_slide_viewer, container, false)

        btnClose = rootView.findViewById(R.id.btn_close)
        btnHelp = rootView.findViewById(R.id.btn_help)
        recyclerView = rootView.findViewById(R.id.recycler_view)
        btnSkipBack = rootView.findViewById(R.id.btn_skip_back)
        btnSkipForward = rootView.findViewById(R.id.btn_skip_forward)
        btnOriginalImage = rootView.findViewById(R.id.btn_original_image)

        // Both skip buttons start gone and fully transparent, so showButton later fades them in
        // from zero.
        btnSkipBack.visibility = View.GONE
        btnSkipBack.alpha = 0f
        btnSkipForward.visibility = View.GONE
        btnSkipForward.alpha = 0f

        btnOriginalImage.setOnClickListener {
            val imgUrl = AppConfig.currentProject?.image?.original ?: ""

            // fall back to the medium thumbnail when there is no original image
            showPicPreview(if (imgUrl == "") AppConfig.currentProject?.image?.getThumbnail(GalleryItemDataModel.ThumbnailSize.med, false) ?: "" else imgUrl)
        }

        btnSkipBack.setOnClickListener {
            if (isSkipBackClickable) {
                swipeToPrevSlide()
            }
        }

        // Asks the slide on screen to handle the forward request instead of scrolling here;
        // nothing happens when that item is not a SlideView.
        btnSkipForward.setOnClickListener {
            if (isSkipForwardClickable) {
                requestCurrentSlideSwipeNext()
            }
        }
        btnHelp.setOnClickListener {
            IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
        }

        btnClose.setOnClickListener {
            onBackPressed()
        }

        // The adapter receives this fragment; onClose clears the adapter's slideViewerFragment
        // reference again.
        adapter = PortraitSlideAdapter(
            activity as AppCompatActivity,
            viewLifecycleOwner,
            this
        )

        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        snapHelper = PagerSnapHelper()

        recyclerView.layoutManager = layoutManager
        snapHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter

        // NOTIFY_ON_SCROLL_STATE_IDLE reports a snap position only after scrolling has settled,
        // not while a drag or fling is in progress.
        idleListener = recyclerView.attachSnapHelperWithListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE, object : OnSnapPositionChangeListener {
            override fun onSnapPositionChange(position: Int) {
                onSnapPositionChangedIdle(position)
            }
        })

        // The fetch runs on every view creation; a failed call or empty body lets the controller
        // show its error dialog.
        getSlides {
            controllerFragment?.showErrorDialogBox()
        }

        return rootView
    }

    companion object {
        val TAG = "PORTRAIT_SLIDE_VIEWER"

        /**
         * The bundle keys must match the ones onCreate reads; a null name is stored as an empty
         * string.
         */
        fun newInstance(slideShowId: String,
                        resumeState: Boolean,
                        arUrl: String,
                        slideShowName: SlideViewerFragment.SlideShowName?): PortraitSlideViewerFragment {
            return PortraitSlideViewerFragment().apply {
                arguments = Bundle().apply {
                    putString("SLIDE_SHOW_ID", slideShowId)
                    putBoolean("RESUME_STATE", resumeState)
                    putString("AR_URL", arUrl)
                    putString("SLIDE_SHOW_NAME", slideShowName?.name ?: "")
                }
            }
        }
    }

    /**
     * Adds the preview on top of the activity's fragment_container and puts it on the back stack,
     * so Back removes only the preview.
     */
    fun showPicPreview(imageUri: String) {
        val fragment = PicPreviewFragment.newInstance().apply {
            this.imageUri = (imageUri)
            showToolbar = (true)
            isInitRectEqualsDest = (true)
        }

        activity?.supportFragmentManager?.apply {
            beginTransaction()
                .add(R.id.fragment_container, fragment, PicPreviewFragment.TAG)
                .addToBackStack(PicPreviewFragment.TAG)
                .commit()
        }
    }

    /**
     * Takes the first visible position as the current slide, which matches the current slide once
     * the pager has snapped.
     */
    fun requestCurrentSlideSwipeNext() {
        (recyclerView.findViewHolderForAdapterPosition(layoutManager.findFirstVisibleItemPosition())?.itemView as? SlideView)?.swipeForwardRequested()
    }

    /**
     * Closes when the position equals the adapter's item count, then still reports that position.
     * Example: with itemCount 6 and the first visible item at 5, swipeToNextSlide computes 6,
     * leaves the skip button clickable, and after its animation calls this with 6, which closes
     * the viewer.
     */
    fun onSnapPositionChangedIdle(snapPosition: Int) {
        if (adapter != null && snapPosition == adapter!!.itemCount) {
            controllerFragment?.closeSlideViewer(false)
        }
        controllerFragment?.updateLocalProjectCurrentSlideId(snapPosition)
        (layoutManager.findViewByPosition(snapPosition) as? SlideView)?.setOnPosition()
    }

    /**
     * Retrofit on Android delivers these callbacks on the main thread, so the adapter and views
     * can be touched directly. An unsuccessful response or a missing slideshow gives a null body,
     * and that path also calls onFailure.
     */
    fun getSlides(onFailure: (() -> Unit)) {
        API.instance().getPortraitSlideShow(slideShowId).enqueue(object: Callback<SlideShowDataModel> {
            override fun onFailure(call: Call<SlideShowDataModel>, t: Throwable) {
                t.printStackTrace()

                onFailure.invoke()
            }
            override fun onResponse(call: Call<SlideShowDataModel>, response: Response<SlideShowDataModel>) {
                val data = response.body()?.slideshow

                data?.let {
                    realId = it.id
                    realName = it.name

                    for ((index, slide) in it.slides.withIndex()) {
                        // Sets hasArSlide only in the expPaperSlideShow, and replaces an AR
                        // slide's url only when it is empty.
                        if (slide.type == "AR" && slideShowName == SlideViewerFragment.SlideShowName.expPaperSlideShow) {
                            hasArSlide = true
                            if (slide.url == "")
                                slide.url = arUrl
                        }

                        // Records each slide's position in the server's list, before the trailing
                        // null item is appended.
                        slide.index = index
                    }

                    val slides = arrayListOf<SlideShowDataModel.Slide?>()
                    slides.addAll(it.slides)

                    // With a single slide, the same object is marked both first and last.
                    slides.lastOrNull()?.isLast = true
                    slides.firstOrNull()?.isFirst = true

                    slides.add(null) // trailing null item after the last slide

                    currentItems = slides

                    adapter?.addItems(slides)
                    adapter?.notifyDataSetChanged()

                    // Posting delays the callback until the adapter's new items have been laid
                    // out, so findViewByPosition can find the slide view.
                    if (resumeState)
                        controllerFragment?.checkResumeState()
                    else
                        recyclerView.post {
                            onSnapPositionChangedIdle(1)
                        }

                    AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.slideViewerStarted,
                        hashMapOf(
                            AnalyticsTypes.Parameter._name to realName,
                            AnalyticsTypes.Parameter.id to realId
                        )
                    )
                } ?: onFailure.invoke()
            }
        })
    }

    fun onBackPressed() {
        controllerFragment?.onBackPressed()
    }

    /**
     * Wrapped in runOnUiThread so it can be called from off the main thread; nothing runs if the
     * fragment has no activity.
     */
    fun swipeToNextSlide() {
        val runnable = {
            Log.v("finish_tag", "swipe to next slide called")
            val nextPosition = layoutManager.findFirstVisibleItemPosition() + 1

            if (nextPosition < (adapter?.itemCount ?: 0))
                isSkipForwardClickable = false

            val start = recyclerView.computeHorizontalScrollOffset()
            val end = start + Utils.windowWidth + Utils.dpTopx(12f)

            val animator = ObjectAnimator
                .ofInt(recyclerView, ScrollXProperty(true), end)

            animator.addListener(object : AnimatorListenerAdapter() {
                // Records the new position in the snap listener and repeats the idle callback,
                // because the animated scroll does not produce one.
                override fun onAnimationEnd(animation: Animator) {
                    idleListener?.setSnapPosition(nextPosition)
                    onSnapPositionChangedIdle(nextPosition)
                    isSkipForwardClickable = true
                }
            })

            animator.interpolator = DecelerateInterpolator()
            animator.duration = 700L
            animator.startDelay = 100L
            animator.start()
        }

        activity?.runOnUiThread(runnable)
    }

    fun updateLocalProjectSlideTime(slideId: Int, elapsedTime: Long) {
        controllerFragment?.updateLocalProjectSlideTime(slideId, elapsedTime)
    }

    /**
     * At position 1 the target would be 0, which fails the check, so the viewer closes with true
     * instead of scrolling back.
     */
    fun swipeToPrevSlide() {
        val nextPosition = layoutManager.findFirstVisibleItemPosition() - 1
        Log.v(TAG, "prevPos:${nextPosition}")

        if (nextPosition > 0) {
            isSkipBackClickable = false
            val start = recyclerView.computeHorizontalScrollOffset()
            // The mirror of the forward distance: minus one window width and minus 12 dp.
            val end = start + ( -Utils.windowWidth - Utils.dpTopx(12f))

            val animator = ObjectAnimator
                .ofInt(recyclerView, ScrollXProperty(true), end)

            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    idleListener?.setSnapPosition(nextPosition)
                    onSnapPositionChangedIdle(nextPosition)
                    isSkipBackClickable = true
                }
            })

            animator.interpolator = DecelerateInterpolator()
            animator.duration = 700L
            animator.startDelay = 100L
            animator.start()
        } else {
            controllerFragment?.closeSlideViewer(true)
        }
    }

    /**
     * The view is made visible before the fade starts, because a view that is gone would not show
     * its alpha animation.
     */
    fun showButton(button: View) {
        button.clearAnimation()
        button.visibility = View.VISIBLE
        button.clearAnimation()
        button.animate().alpha(1f).setDuration(500).setInterpolator(DecelerateInterpolator())
    }

    /**
     * Animated hiding sets GONE only when the fade ends; hiding without animation leaves alpha
     * unchanged, so a later showButton fades in from the current alpha.
     */
    fun hideButton(button: View, animated: Boolean) {
        if (animated) {
            button.clearAnimation()
            button.animate().alpha(0f).setDuration(500).setInterpolator(DecelerateInterpolator()).withEndAction {
                button.visibility = View.GONE
            }
        } else {
            button.visibility = View.GONE
        }
    }

    fun showToolBarButtons() {
        showOriginalImageButton()
        showHelpButton()
        showCloseButton()
    }

    fun hideToolBarButtons() {
        hideOriginalImageButton()
        hideHelpButton()
        hideCloseButton()
    }

    private fun showOriginalImageButton() {
        showButton(btnOriginalImage)
    }

    private fun hideOriginalImageButton(animated: Boolean = true) {
        hideButton(btnOriginalImage, animated)
    }

    private fun showHelpButton() {
        showButton(btnHelp)
    }

    private fun hideHelpButton(animated: Boolean = true) {
        hideButton(btnHelp, animated)
    }

    private fun showCloseButton() {
        showButton(btnClose)
    }

    private fun hideCloseButton(animated: Boolean = true) {
        hideButton(btnClose, animated)
    }

    fun showSkipBackButton() {
        showButton(btnSkipBack)
    }

    fun hideSkipBackButton(animated: Boolean = true) {
        hideButton(btnSkipBack, animated)
    }

    fun showSkipForwardButton() {
        showButton(btnSkipForward)
    }

    fun hideSkipForwardButton(animated: Boolean = true) {
        hideButton(btnSkipForward, animated)
    }

    /**
     * Clears the help and close listeners and the adapter's reference back to this fragment; the
     * other buttons keep their listeners.
     */
    fun onClose() {
        btnHelp.setOnClickListener(null)
        btnClose.setOnClickListener(null)

        adapter?.slideViewerFragment = null
    }

    /**
     * Works only when the host is a MainActivity, and does nothing otherwise.
     */
    fun showLoading() {
        val activity = activity
        (activity as? MainActivity)?.apply {
            showLoadingOverlay(100L)
            showLoading()
        }
    }

    fun hideLoading() {
        val activity = activity
        (activity as? MainActivity)?.apply {
            hideLoading()
        }
    }

    fun setLastTimelapseId(timelapseId: String) {
        controllerFragment?.setLastTimelapseId(timelapseId)
    }

    /**
     * Passes pause and resume on to the slide currently on screen, if it is a SlideView.
     */
    override fun onPause() {
        (recyclerView.findViewHolderForAdapterPosition(layoutManager.findFirstVisibleItemPosition())?.itemView as? SlideView)?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        (recyclerView.findViewHolderForAdapterPosition(layoutManager.findFirstVisibleItemPosition())?.itemView as? SlideView)?.onResume()
    }
}
