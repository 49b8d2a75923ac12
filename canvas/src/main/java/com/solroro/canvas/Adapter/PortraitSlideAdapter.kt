/*
 * Supplies slide pages the size of the window to a RecyclerView, choosing a view class for each
 * slide from the slide's type string. getItemViewType maps that string onto SlideType.
 * onCreateViewHolder builds the matching AR, video or empty view sized to the window, and binding
 * passes the slide to SlideView.bind. The attach and detach callbacks give the view the slide
 * viewer fragment and tell it it was attached or detached, so the view holds the fragment
 * reference only while it is in the window.
 */
package com.solroro.canvas.Adapter

import android.util.Log
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Fragment.PortraitSlideViewerFragment
import com.solroro.canvas.View.Layout.ARSlideView
import com.solroro.canvas.View.Layout.EmptySlideView
import com.solroro.canvas.View.Layout.SlideView
import com.solroro.canvas.View.Layout.VideoSlideView

class PortraitSlideAdapter(var activity: AppCompatActivity, var lifeCycleOwner: LifecycleOwner, var slideViewerFragment: PortraitSlideViewerFragment?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The int values serve as the RecyclerView view types, and slide type strings must match the
     * constant names exactly.
     */
    enum class SlideType(val value: Int) {
        NULL(0), AR(1), Video(2)
    }

    private val items = ArrayList<SlideShowDataModel.Slide?>()

    fun addItems(items : ArrayList<SlideShowDataModel.Slide?>){
        this.items.addAll(items)
    }

    override fun getItemViewType(position: Int): Int {
        return try {
            // valueOf is case-sensitive and throws for unknown names. A type of "Video" gives 2,
            // "video" throws and falls back to 0, and a null slide or null type maps to "NULL",
            // which gives 0.
            SlideType.valueOf(items[position]?.type ?: "NULL").value
        } catch (e: Exception) {
            SlideType.NULL.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val slideViewHolder = when (viewType) {
            SlideType.AR.value -> {
                // AR views also take the lifecycle owner, and setActivity is called before the
                // holder wraps the view.
                val slideView = ARSlideView(activity, lifeCycleOwner)
                slideView.activity = (activity)
                ARSlideView.ViewHolder(slideView)
            }
            SlideType.Video.value -> {
                VideoSlideView.ViewHolder(VideoSlideView(activity))
            }
            else -> {
                val slideView = EmptySlideView(activity)
                SlideView.SlideViewHolder(slideView)
            }
        }
        // Every page is exactly one window in size, with a right margin of 12 dp separating it
        // from the next page.
        slideViewHolder.content.layoutParams.height = Utils.windowHeight
        slideViewHolder.content.layoutParams.width = Utils.windowWidth
        (slideViewHolder.content.layoutParams as ViewGroup.MarginLayoutParams).rightMargin = Utils.dpTopx(12f)
        return slideViewHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        Log.v("SLIDE_VIEWER_ADAPTER", "Position $position")
        val slide : SlideShowDataModel.Slide?  = items[position]
        // A null slide binds nothing, so the view is left as it was created.
        if(vh.itemView is SlideView && slide != null){
            (vh.itemView as SlideView).bind(slide)
        }
    }

    override fun onViewDetachedFromWindow(vh: RecyclerView.ViewHolder) {
        if(vh.itemView is SlideView){
            (vh.itemView as SlideView).detached()
        }
        // Clearing the fragment on detach means views outside the window hold no reference to it.
        if(vh is SlideView.SlideViewHolder) vh.slideView.slideViewerFragment = null

        super.onViewDetachedFromWindow(vh)
    }


    override fun onViewAttachedToWindow(vh: RecyclerView.ViewHolder) {
        if(vh is SlideView.SlideViewHolder) vh.slideView.slideViewerFragment = slideViewerFragment
        // Looks up the slide one index before the holder's adapter position. At position 0, or
        // with no position (-1), getItemAtIndex returns null and attached is skipped.
        val slide : SlideShowDataModel.Slide? = getItemAtIndex(vh.adapterPosition - 1)
        if (vh.itemView is SlideView && slide != null) {
            (vh.itemView as SlideView).attached(slide)
        }
        super.onViewAttachedToWindow(vh)
    }

    fun getItemAtIndex(position: Int): SlideShowDataModel.Slide? {
        // Any index outside the list returns null instead of throwing.
        if (position < 0 || position >= items.size) return null
        return items[position]
    }

    fun onPause() {
    }

    fun onResume() {
    }
}
