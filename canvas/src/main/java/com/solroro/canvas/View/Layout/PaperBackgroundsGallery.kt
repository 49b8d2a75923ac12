/*
 * Presents paper backgrounds as a horizontally paging gallery, or as one static image when the
 * list has exactly one entry. initUI runs from every constructor and picks between the two using
 * items, so only the list-taking constructor can fill the gallery. The other constructors run with
 * items null and end up with an empty adapter. A snap listener keeps currentPosition following the
 * centred page, and setItemCLickListener routes taps to the caller.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.SnapHelper

import com.chauthai.overscroll.RecyclerViewBouncy
import com.solroro.canvas.Adapter.PaperBackgroundsAdapter
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.R
import com.solroro.canvas.Utils.CustomListener.SnapOnScrollListener
import com.solroro.canvas.Utils.Extensions.OnSnapPositionChangeListener
import com.solroro.canvas.Utils.Extensions.attachSnapHelperWithListener
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.facebook.drawee.view.SimpleDraweeView

import kotlin.math.roundToInt

class PaperBackgroundsGallery : RelativeLayout {

    companion object {
        val TAG: String = PaperBackgroundsGallery::class.java.simpleName
    }

    constructor(context: Context?, items: ArrayList<ExperienceFeedDataModel.PaperBackground>) : super(context) {
        this.items = items

        initUI()
    }

    constructor(context: Context?) : super(context) { initUI() }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { initUI() }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initUI() }

    lateinit var recyclerView: RecyclerViewBouncy
    lateinit var image: SimpleDraweeView
    lateinit var layoutManager: LinearLayoutManager
    lateinit var adapter: PaperBackgroundsAdapter
    lateinit var snapHelper: SnapHelper

    /**
     * Stays 1 until a snap or the single-item branch changes it.
     */
    var currentPosition: Int = 1

    var items: ArrayList<ExperienceFeedDataModel.PaperBackground>? = null

    fun initUI() {
        inflate(context, R.layout.view_paper_backgrounds_gallery,this)

        recyclerView = findViewById(R.id.recycler_view)
        image = findViewById(R.id.image)

        layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager

        // Pad both sides so a single item sits in the centre
        val recyclerItemHeight = resources.getDimension(R.dimen.exp_paper_background_view_height).roundToInt()
        // Item width follows a 1.29 width-to-height ratio. For example, a 300 px height gives a
        // 387 px width, and on a 1080 px screen each side gets (1080 - 387) / 2 = 346 px of
        // padding.
        val recyclerItemWidth = (recyclerItemHeight * 1.29f).roundToInt()
        val paddingWidth = (Utils.screenWidth - recyclerItemWidth) / 2

        recyclerView.setPadding(paddingWidth, 0, paddingWidth, 0)
        // Lets neighbouring items draw inside the padding, so they stay visible beside the centred
        // one.
        recyclerView.clipToPadding = false

        snapHelper = PagerSnapHelper()

        if((items?.size ?: 0) == 1)  {
            image.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE

            currentPosition = 0
            image.setImageURI(items?.get(0)?.thumbnail)
        } else {
            recyclerView.attachSnapHelperWithListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE,
                object : OnSnapPositionChangeListener {
                    override fun onSnapPositionChange(position: Int) {
                        // The snapped adapter position is shifted down by one, so snapping to
                        // position 1 gives 0.
                        currentPosition = position-1
                    }
                })

            // The cast requires this view's context to be a MainActivity.
            adapter = PaperBackgroundsAdapter(context as MainActivity)
            recyclerView.adapter = adapter

            items?.let { list ->
                list.forEach {
                    adapter.addItem(PaperBackgroundsAdapter.ImageUrlWithAspect(it.thumbnail))
                }
                adapter.notifyDataSetChanged()

                // After a 400 ms delay, smooth-scrolls to position 1. Once it settles there, the
                // listener sets currentPosition to 0.
                recyclerView.postDelayed({ recyclerView.smoothScrollToPosition(1) }, 400)
            }
        }
    }

    fun setItemCLickListener(clickListener: (View, String) -> Unit) {
        // The adapter exists only in the multi-item branch. This check avoids reading an
        // uninitialized lateinit.
        if(this::adapter.isInitialized) adapter.onclickListener = (clickListener)

        // A tap passes the first item's url, so it assumes items holds at least one entry.
        image.setOnClickListener {
            clickListener(image, items!![0].url)
        }
    }
}
