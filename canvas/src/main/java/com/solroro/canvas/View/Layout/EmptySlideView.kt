/*
 * A slide that shows only the view_empty_slide layout. Asking it to swipe forward moves the slide
 * viewer to the next slide.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.solroro.canvas.R

class EmptySlideView : SlideView {

    private var parentRecycler: ViewGroup? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * parentRecycler is still null while this constructor body runs, so the layout is always
     * inflated into this view.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (parentRecycler != null) FrameLayout.inflate(context, R.layout.view_empty_slide, parentRecycler)
        else FrameLayout.inflate(context, R.layout.view_empty_slide, this)
    }

    /**
     * If slideViewerFragment is null, nothing happens.
     */
    override fun swipeForwardRequested() {
        slideViewerFragment?.swipeToNextSlide()
    }

}
