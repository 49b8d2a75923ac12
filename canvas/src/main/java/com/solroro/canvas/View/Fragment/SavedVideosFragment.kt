/*
 * Shows the user's saved timelapse videos in a bouncing vertical list, with an empty-state message
 * once no items remain. onCreateView binds the views, builds SavedVideosAdapter with two click
 * lambdas and only then creates SavedVideosPresenter and calls viewLoaded. The presenter reports
 * back through addItemsToAdapter, updateRemovedItemView and showVideoFragmentForUrl. Deleting goes
 * through a confirm dialog whose delete action finds this fragment again by TAG before asking the
 * presenter to remove the item, and leaving the screen asks the feed and finish fragments, if
 * present, to refresh their saved-videos state.
 */
package com.solroro.canvas.View.Fragment

import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.Adapter.SavedVideosAdapter
import com.solroro.canvas.Model.DataModels.TimelapseDataModel
import com.solroro.canvas.Presenter.SavedVideosPresenter
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Activity.MainActivity

class SavedVideosFragment : Fragment(), BaseFragment {

    companion object {
        val TAG = "SavedVideosFragment"
        fun newInstance() = SavedVideosFragment()
    }

    override fun configureToolBar(isFirstTime: Boolean) {
        super<BaseFragment>.configureToolBar(isFirstTime)
    }

    lateinit var rootView: View

    lateinit var presenter: SavedVideosPresenter
    lateinit var adapter: SavedVideosAdapter

    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var btnBack: View
    lateinit var titleText: TextView
    lateinit var btnHelp: ImageView
    lateinit var emptyMessageContainer: View
    lateinit var emptyTitle: TextView
    lateinit var emptySubtitle: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_saved_videos, container, false)

        recyclerView = rootView.findViewById(R.id.recycler_view)
        btnBack = rootView.findViewById(R.id.btn_back)
        titleText = rootView.findViewById(R.id.title_text)
        btnHelp = rootView.findViewById(R.id.btn_help)
        emptyMessageContainer = rootView.findViewById(R.id.empty_message_container)
        emptyTitle = rootView.findViewById(R.id.title_empty)
        emptySubtitle = rootView.findViewById(R.id.subtitle_empty)

        // Opening this screen resets the shared showActiveSavedVideosIcon flag to false, and
        // onBackPressed later has the feed and finish fragments re-check their saved-videos button
        // against it.
        AppConfig.showActiveSavedVideosIcon = false

        emptyTitle.text = "MyVideosEmptyTitle".localized()
        emptySubtitle.text = "MyVideosEmptySubtitle".localized()
        // Both empty-state views start hidden, and showEmptyMessage is the only place that reveals
        // them, after the adapter reports zero items.
        emptyMessageContainer.visibility = View.GONE
        emptySubtitle.visibility = View.GONE

        titleText.text = "MyVideosTitle".localized()
        btnHelp.setOnClickListener {
            IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
        }


        recyclerView.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)

        // The two lambdas are property initializers, so they already exist here. They read
        // presenter only when a row is tapped, not when they are created.
        adapter = SavedVideosAdapter(context!!, savedVideoClicked, removeVideoClicked)
        recyclerView.adapter = adapter

        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        // The presenter is created after the adapter is assigned, so any call into
        // addItemsToAdapter or updateRemovedItemView finds it initialized.
        presenter = SavedVideosPresenter(context!!, this)
        presenter.viewLoaded()

        return rootView
    }

    val savedVideoClicked: (item: TimelapseDataModel) -> Unit = { item ->
        presenter.videoItemClicked(item)
    }

    val removeVideoClicked: (position: Int, item: TimelapseDataModel) -> Unit = { position, item ->
        showRemoveDialogBox(position, item)
    }

    fun showRemoveDialogBox(position: Int, item: TimelapseDataModel) {
        // The dialog title is the localized text upper-cased, wrapped as a Spanned for
        // showDialogBox.
        val titleText: Spanned = SpannableString("MyVideosDeleteDialogTitle".localized().toString().uppercase())
        val bodyText = "MyVideosDeleteDialogBody".localized()

        // The cancel button's action is empty, so tapping it never changes the list.
        val cancelBtn = DialogBoxFragment.DialogBoxButton({ })
        cancelBtn.setText("SavedItemDeleteDialogCancelButton".localized())

        // The dialog fragment passed in is used to look this fragment up again by its tag
        val confirmBtn = DialogBoxFragment.DialogBoxButton({ fragment ->
            val frag = fragment.activity?.supportFragmentManager?.findFragmentByTag(TAG)
            // If no fragment with TAG is found, or it is some other type, the delete is skipped
            // and the list stays as it was.
            if (frag is SavedVideosFragment) {
                frag.presenter.removeVideo(position, item)
            }
        })
        confirmBtn.setText("SavedItemDeleteDialogDeleteButton".localized())

        (activity as MainActivity).showDialogBox(titleText, bodyText, buttons = arrayOf(cancelBtn, confirmBtn))
    }

    fun showVideoFragmentForUrl(url: String) {
        val fragment = VideoEditorFragment.newInstance(url)
        // The editor is added over saved_videos_frame and put on the back stack under its TAG, so
        // a back press pops it with slide_out_right and returns to this list.
        activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .add(R.id.saved_videos_frame, fragment, VideoEditorFragment.TAG)
                .addToBackStack(VideoEditorFragment.TAG)
                .commit()
    }

    fun addItemsToAdapter(items: ArrayList<TimelapseDataModel>) {
        adapter.addItems(items)
        // The empty check runs after adding, so an empty load shows the message, but a non-empty
        // load never hides it again.
        if (adapter.itemCount == 0) {
            showEmptyMessage()
        }
    }

    fun updateRemovedItemView(position: Int) {
        // Work is posted to the UI thread and is skipped if the fragment has no activity. For
        // example, removing position 0 from a one-item list leaves itemCount 0, which shows the
        // empty message.
        activity?.runOnUiThread {
            adapter.removeItemAt(position)
            if (adapter.itemCount == 0) {
                showEmptyMessage()
            }
        }
    }

    fun showEmptyMessage() {
        emptyMessageContainer.visibility = View.VISIBLE
        emptySubtitle.visibility = View.VISIBLE
    }

    /**
     * Refreshes saved-videos state on the feed and finish fragments only if they are found by
     * their tags. The method returns true in every case.
     */
    override fun onBackPressed(): Boolean {
        (activity?.supportFragmentManager?.findFragmentByTag(ExperienceFeedFragment.TAG) as? ExperienceFeedFragment)?.checkSavedVideosButtonColor()
        (activity?.supportFragmentManager?.findFragmentByTag(FinishPageFragment.TAG) as? FinishPageFragment)?.run {
            checkIfTimelapseExist()
            checkSavedVideosButtonColor()
        }
        return true
    }

}
