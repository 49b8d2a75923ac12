/*
 * Shows a horizontally paged preview of experiences, one item per page, and lets the user start
 * the experience in view. Its data comes from a host fragment that is looked up by the tag passed
 * to newInstance. That host must implement IPageGalleryContract.IParentFragment, or every call to
 * it is skipped. The first items come from the host's data. When the user scrolls forward near the
 * end of the list, more items are requested from the host and appended to the adapter on the UI
 * thread. On back press, the first visible position is passed to the host through updatePosition.
 */
package com.solroro.canvas.View.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.Adapter.ExpGalleryPreviewAdapter
import com.solroro.canvas.Contracts.IPageGalleryContract
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.localized

class GalleryPreviewFragment : Fragment(), BaseFragment {
    private var mStartPosition: Int = 0
    private var mParentFragmentTag: String = ""
    companion object {
        val TAG = GalleryPreviewFragment::class.java.simpleName
        val PARENT_FRAGMENT_TAG : String = "PARENT_FRAGMENT_TAG"
        val START_POSITION : String = "START_POSITION"

        @JvmStatic
        fun newInstance(parentFragmentTag: String, position: Int) =
            GalleryPreviewFragment().apply {
                arguments = Bundle().apply {
                    putString(PARENT_FRAGMENT_TAG, parentFragmentTag)
                    putInt(START_POSITION, position)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing tag falls back to an empty string, and a missing position falls back to 0.
            mParentFragmentTag = it.getString(PARENT_FRAGMENT_TAG) ?: ""
            mStartPosition = it.getInt(START_POSITION, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_gallery_preview, container, false)

        recyclerView = rootView.findViewById(R.id.recycler_view)

        btnBack = rootView.findViewById(R.id.btn_back)
        btnHelp = rootView.findViewById(R.id.btn_help)
        btnStart = rootView.findViewById(R.id.btn_start)
        btnStart.text = "StartExperience".localized()

        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        btnHelp.setOnClickListener {
            IntercomHelper.startIntercom(AnalyticsTypes.Value.topBar)
        }

        // The cast throws if the activity is null or is not an AppCompatActivity.
        adapter = ExpGalleryPreviewAdapter(activity as AppCompatActivity)
        linearLayoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.setLayoutManager(linearLayoutManager)
        recyclerView.setAdapter(adapter)

        // PagerSnapHelper settles each fling on a single item, so one swipe moves one page.
        snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(recyclerView)

        // If no host is found at this point, the list starts empty.
        parentHostFragment?.getData()?.let { data ->
            addItemsToAdapter(data)
        }
        // Posted so the scroll runs after the first layout pass. The start position counts the
        // page's header row as this list counts its gap row, so it is the list position as it is.
        recyclerView.post { recyclerView.scrollToPosition(mStartPosition) }


        recyclerView.addOnScrollListener(recyclerViewScrollListener)
        btnStart.setOnClickListener({
            // The list's gap row comes first: with position 4 first visible, the adapter item at
            // 3 is started.
            val startExperienceObject = adapter.getItemAt(linearLayoutManager.findFirstVisibleItemPosition() - 1)

            parentHostFragment?.startExperienceWithItem(startExperienceObject)
        })

        // The bottom margin is half the gap between window height and width, plus 30 dp. A 1920 by
        // 1080 window gives 420 px plus 30 dp.
        val params = recyclerView.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = (com.solroro.canvas.Utils.Utils.windowHeight - com.solroro.canvas.Utils.Utils.windowWidth) / 2 + com.solroro.canvas.Utils.Utils.dpTopx(30f)

        return rootView
    }

    /**
     * How many items before the last one the next page request begins.
     */
    val trashHold = 1
    val recyclerViewScrollListener = object: RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // The request below runs only while item 0 is off screen and the scroll moves right
            // (dx > 0). With 20 items and trashHold 1, it fires once the last visible position
            // reaches 18.
            val lastPosition = linearLayoutManager.findLastVisibleItemPosition()
            // load the next page when scrolling forward close to the end of the list
            if (linearLayoutManager.findViewByPosition(0) == null && dx > 0 && lastPosition + trashHold >= adapter.itemCount - 1) {

                // The returned items go through addItemsToAdapter, which moves the work onto the
                // UI thread.
                parentHostFragment?.requestNextPart {
                    addItemsToAdapter(it)
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }
    }

    fun addItemsToAdapter(items: ArrayList<ExperienceFeedDataModel.Experience>) {
        // runOnUiThread lets the host deliver items from any thread. When the fragment is
        // detached, activity is null and the items are dropped.
        activity?.runOnUiThread {
            adapter.addItems(items)
            // The whole list is rebound after every append.
            adapter.notifyDataSetChanged()
        }
    }

    private val parentHostFragment: IPageGalleryContract.IParentFragment?
        get() {
            // Looked up on each access and never cached. It is null whenever the fragment is
            // detached or the fragment with that tag does not implement the host contract.
            val activity = activity
            val supportFragmentManager = activity?.supportFragmentManager
            val hostFragment = (if (activity == null || supportFragmentManager == null) null else supportFragmentManager.findFragmentByTag(mParentFragmentTag)) as? IPageGalleryContract.IParentFragment
            return hostFragment
        }

    lateinit var rootView: View
    lateinit var btnBack: View
    lateinit var btnHelp: View
    lateinit var btnStart: TextView

    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var adapter: ExpGalleryPreviewAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var snapHelper: SnapHelper

    override fun onBackPressed(): Boolean {
        // Always returns true, so the back press counts as handled once the host has been given
        // the first visible position.
        parentHostFragment?.updatePosition(linearLayoutManager.findFirstVisibleItemPosition())
        return true
    }
}
