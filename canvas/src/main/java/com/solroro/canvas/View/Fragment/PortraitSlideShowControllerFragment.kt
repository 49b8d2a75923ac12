/*
 * Hosts a PortraitSlideViewerFragment as a child and acts as its controller. Launch options go
 * into the argument Bundle built by newInstance, are read back in onCreate and passed on to the
 * child in onCreateView. Through its public methods the child's slide index, per-slide playback
 * progress and last timelapse id are stored in the project held by AppConfig, and every update
 * writes the whole project back. checkResumeState restores a saved position once the child's items
 * exist. closeSlideViewer either fades out and removes this fragment or hands over to the
 * activity's finish page, and it clears the AppConfig flag that onCreateView set.
 */
package com.solroro.canvas.View.Fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.DataModels.ProjectMetadata
import com.solroro.canvas.Model.SavedVideosModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.IActivity
import java.io.File

class PortraitSlideShowControllerFragment : Fragment(), BaseFragment {
    lateinit var rootView: View
    lateinit var savedVideosModel: SavedVideosModel
    private var arUrl: String? = null
    private var resumeState = false
    private var showCloseDialog = false
    private var showFinishPage = false
    private var slideShowId = ""
    private var slideShowName: SlideViewerFragment.SlideShowName? = null
    private lateinit var slideViewerFragment: PortraitSlideViewerFragment
    var currentProject: Project? = null
    /**
     * Finds the controller by TAG through the given fragment's activity instead of using this
     * instance, so it closes nothing unless a PortraitSlideShowControllerFragment is registered
     * under that tag; the close is treated as a back-button close.
     */
    var slideShowQuitAction: ((Fragment) -> Unit) = {
        val fragment = it.activity?.supportFragmentManager?.findFragmentByTag(TAG)
        if (fragment is PortraitSlideShowControllerFragment) {
            fragment.closeSlideViewer(true)
        }
    }


    /**
     * Reads the launch options from the arguments; with no arguments every field keeps its
     * default.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            slideShowId = it.getString(SLIDE_SHOW_ID, "")
            resumeState = it.getBoolean(RESUME_STATE, false)
            arUrl = it.getString(AR_URL, "")
            showCloseDialog = it.getBoolean(SHOW_CLOSE_DIALOG, false)
            showFinishPage = it.getBoolean(SHOW_FINISH_PAGE, false)
            try {
                val slideShowNameStr = it.getString(SLIDE_SHOW_NAME, "")
                slideShowName = SlideViewerFragment.SlideShowName.valueOf(slideShowNameStr)
            } catch (e: Exception) {
                // An empty or unknown name leaves slideShowName unset
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_portrait_slide_show_controller, container, false)

        savedVideosModel = SavedVideosModel(context!!)
        currentProject = AppConfig.getCurrentProject()

        // Set on every view creation and cleared as the first step of closeSlideViewer.
        AppConfig.setShouldProjectSlideShowOpenOnStart(true)

        // The child receives the id, resume flag, URL and name parsed in onCreate. The child also
        // gets a reference to this fragment through setControllerFragment.
        slideViewerFragment = PortraitSlideViewerFragment.newInstance(slideShowId, resumeState, arUrl ?: "", slideShowName)
        slideViewerFragment.controllerFragment = (this)
        val fragmentTransaction: FragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.add(R.id.root_lt, slideViewerFragment, SlideViewerFragment.TAG)
        // Allows the commit even after the host has saved its state, at the cost of that
        // transaction possibly not being kept in the saved state.
        fragmentTransaction.commitAllowingStateLoss()

        return rootView
    }

    fun goToLastSlide() {
        // With a null adapter this yields 1 - 1 = 0, the first slide; with 5 items it yields 4.
        val lastItemPos = (slideViewerFragment.adapter?.getItemCount() ?: 1) - 1
        slideViewerFragment.layoutManager.smoothScrollToPosition(slideViewerFragment.recyclerView, null, lastItemPos)
    }

    fun checkResumeState() {
        // When no project is loaded the index defaults to 1. Example: index 5 with 5 items falls
        // in the first branch.
        val currentSlideIdx = currentProject?.metadata?.currentSlideIdx ?: 1
        // A saved index at or past the item count starts over: visited slides are cleared, index 0
        // is stored, and idle snapping is still reported for position 1.
        if (currentSlideIdx >= slideViewerFragment.currentItems.size) {
            currentProject?.metadata?.visitedSlides = ArrayList()
            updateLocalProjectCurrentSlideId(0)
            // Posting defers the callback to a later pass of the UI message queue, after the
            // current layout work.
            slideViewerFragment.recyclerView.post {
                slideViewerFragment.onSnapPositionChangedIdle(1)
            }
        } else {

            // Restore the saved playback position of every visited slide
            currentProject?.metadata?.visitedSlides.let {
                for (slide in currentProject?.metadata?.visitedSlides ?: ArrayList()) {
                    // Entries whose item is null are skipped.
                    val slideModel = (slideViewerFragment.currentItems[slide.index]) ?: continue
                    slideModel.lastPlayerPosition = slide.progress
                }
            }

            // Jumps without animation so the saved slide sits at offset 0, unlike the smooth
            // scroll in goToLastSlide.
            slideViewerFragment.layoutManager.scrollToPositionWithOffset(currentProject?.metadata?.currentSlideIdx
                    ?: 1, 0)
            slideViewerFragment.recyclerView.post {
                var index = currentProject?.metadata?.currentSlideIdx ?: 1
                slideViewerFragment.onSnapPositionChangedIdle(index)
            }
        }
    }

    fun updateCurrentProjectWithNextSlide() {
        // Example: a stored index of 3 becomes 4. With no project the sum is 1, but the update
        // returns early without storing anything.
        val id = (currentProject?.metadata?.currentSlideIdx ?: 0) + 1
        updateLocalProjectCurrentSlideId(id)
    }

    fun setLastTimelapseId(timelapseId: String) {
        val recentProject = currentProject ?: return
        // With null metadata nothing is set, but the project is still saved.
        recentProject.metadata?.lastTimelapseId = timelapseId
        AppConfig.setCurrentProject(recentProject)
        Log.v("finish_tag", "project updated with timelapseId")
    }

    /**
     * Keeps one progress entry per slide index. Example: with visited [(2, 1000)], a call with (2,
     * 4000) updates that entry and a call with (3, 0) appends a new one.
     */
    fun updateLocalProjectSlideTime(slideId: Int, progress: Long) {
        val recentProject = currentProject ?: return
        for (currentSlide in recentProject.metadata?.visitedSlides ?: ArrayList()) {
            if (currentSlide.index == slideId) {
                currentSlide.progress = progress
                AppConfig.setCurrentProject(recentProject)
                return
            }
        }

        val currentSlide = ProjectMetadata.Slide(slideId, progress)
        // If metadata or its visited list is null, the new entry is dropped but the project is
        // still saved.
        this.currentProject?.metadata?.visitedSlides?.add(currentSlide)
        AppConfig.setCurrentProject(recentProject)
    }

    fun updateLocalProjectCurrentSlideId(id: Int) {
        val recentProject = currentProject ?: return
        recentProject.metadata?.currentSlideIdx = id
        AppConfig.setCurrentProject(recentProject)
    }

    /**
     * The button and onClose both run slideShowQuitAction, so dismissing the error either way
     * closes the viewer.
     */
    fun showErrorDialogBox() {
        val activity = this.activity as MainActivity?
        activity?.showDialogBox(
                "GenericErrorTitle".localized(),
                "GenericErrorText".localized(),
                buttons = arrayOf(
                        DialogBoxFragment.DialogBoxButton(slideShowQuitAction).apply {
                            text = "GotIt".localized()
                        }
                ),
                closeAction = slideShowQuitAction
        )
    }

    override fun onBackPressed(): Boolean {
        // In this branch the viewer stays open; it closes only through the dialog's quit button.
        if (showCloseDialog) {
            val mainActivity = activity as MainActivity?
            if (mainActivity != null) {
                mainActivity.showDialogBox(
                        "SlideshowCloseTitle".localized(),
                        "SlideshowCloseText".localized(),
                        soundResource = R.raw.notification_a,
                        buttons = arrayOf(DialogBoxFragment.DialogBoxButton(slideShowQuitAction).apply {
                            text = "SlideshowQuit".localized()
                        })
                )
            }
        } else {
            closeSlideViewer(isBackButton = true)
        }

        return false
    }

    /**
     * The first branch runs for a back close, or for any close when no finish page was requested;
     * only a non-back close with showFinishPage shows the finish page.
     */
    fun closeSlideViewer(isBackButton: Boolean) {
        AppConfig.setShouldProjectSlideShowOpenOnStart(false)
        if (isBackButton || !showFinishPage) {
            // The activity is notified twice: first with false right away, then with true after
            // the 500 ms fade, just before this fragment is removed.
            slideViewerFragment.onClose()
            (activity as IActivity).onSlideViewerResult(slideShowName, isBackButton, false)
            rootView.animate().alpha(0f).setDuration(500).withEndAction {
                // The end action runs after the fade, possibly when the fragment is detached, so
                // its exceptions are printed instead of thrown.
                try {

                    if (activity is IActivity) {
                        (activity as IActivity).onSlideViewerResult(slideShowName, isBackButton, true)
                    }

                    activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            if (activity is MainActivity) {
                // Reads the project from AppConfig instead of currentProject, so it picks up the
                // lastTimelapseId stored by setLastTimelapseId.
                val projectId = AppConfig.getCurrentProject()?.id
                val timelapseId = AppConfig.getCurrentProject()?.metadata?.lastTimelapseId ?: ""
                var timelapseURL = ""

                if (projectId != null && timelapseId != "") {
                    timelapseURL = savedVideosModel.getTimelapseVideoUrl(context!!, projectId, timelapseId)
                }

                Log.v("finish_tag", "showing finish page with timelapseURL: $timelapseURL")
                (activity as MainActivity).showPaperFinishPage(if (File(timelapseURL).exists()) timelapseURL else "")
            }
        }
    }

    companion object {
        /**
         * slideShowQuitAction finds the controller under this tag, so the controller must be added
         * with it.
         */
        val TAG = "PORTRAIT_SLIDESHOW_CONTR"
        const val SLIDE_SHOW_ID = "SLIDE_SHOW_ID"
        const val RESUME_STATE = "RESUME_STATE"
        const val SHOW_CLOSE_DIALOG = "SHOW_CLOSE_DIALOG"
        const val SHOW_FINISH_PAGE = "SHOW_FINISH_PAGE"
        const val AR_URL = "AR_URL"
        const val SLIDE_SHOW_NAME = "SLIDE_SHOW_NAME"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */

        fun newInstance(
                slideShowId: String,
                resumeState: Boolean,
                arUrl: String,
                slideShowName: SlideViewerFragment.SlideShowName?,
                showCloseDialog: Boolean = false,
                showFinishPage: Boolean = false
        ): PortraitSlideShowControllerFragment {
            val fragment = PortraitSlideShowControllerFragment()
            val args = Bundle()
            args.putString(SLIDE_SHOW_ID, slideShowId)
            args.putBoolean(RESUME_STATE, resumeState)
            args.putString(AR_URL, arUrl)
            // A null name is stored as an empty string, which valueOf in onCreate rejects, so
            // slideShowName stays null.
            args.putString(SLIDE_SHOW_NAME, slideShowName?.name ?: "")
            args.putBoolean(SHOW_CLOSE_DIALOG, showCloseDialog)
            args.putBoolean(SHOW_FINISH_PAGE, showFinishPage)
            fragment.arguments = args
            return fragment
        }
    }

}
