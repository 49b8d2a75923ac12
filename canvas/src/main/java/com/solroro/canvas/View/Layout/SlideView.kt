/*
 * Base view for one slide in a RecyclerView slideshow. Its open methods are empty hooks that
 * subclasses override to bind a slide, react to attach and detach, positioning, forward swipes,
 * and pause or resume. SlideViewHolder wraps a SlideView and caches its child with id content.
 * That child must exist, or the holder's constructor throws.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.R
import com.solroro.canvas.View.Fragment.PortraitSlideViewerFragment

open class SlideView : FrameLayout{
    /**
     * Set by the owner so a slide can reach the viewer fragment; null by default.
     */
    var slideViewerFragment: PortraitSlideViewerFragment? = null
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    open fun bind(item: SlideShowDataModel.Slide) {}
    open fun attached(item: SlideShowDataModel.Slide) {}
    open fun setOnPosition() {}
    open fun detached() {}
    open fun swipeForwardRequested() {}
    open fun onPause() {}
    open fun onResume() {}

    open class SlideViewHolder : RecyclerView.ViewHolder {
        val slideView: SlideView
        val content: View

        constructor(v: SlideView) : super(v) {
            slideView = v
            content = v.findViewById(R.id.content)
        }
    }
}
