/*
 * Finishes the experience page's layout once its views are measured: optionally restores saved
 * positions, sizes the scroll view to the header container, passes that height to the adapter's
 * first element, pads and scrolls the recycler back, then shows it and unregisters itself.
 */
package com.solroro.canvas.View.Fragment

import android.view.View
import android.view.ViewTreeObserver
import com.solroro.canvas.R
import kotlin.math.roundToInt

// GlobalLayoutObserver: UI layout setup after first layout
class GlobalLayoutObserver(
    private val isObserverWasCalled: Boolean,
    private val page: ExpPageFragment
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // When true, button position, toolbar alpha and container position are reapplied from
        // saved values before the container height is read.
        if (isObserverWasCalled) {
            page.btnStart.y = page.lastStartButtonPosition
            page.toolBarBg.alpha = page.lastToolBarBgAlpha
            page.linearContainer.y = page.lastLinearContainerPosition
        }
        page.linearContainerHeight = page.linearContainer.height
        val params = page.scrollView.layoutParams
        params.height = page.linearContainerHeight
        page.scrollView.layoutParams = params

        page.adapter?.setFirstElementHeight(page.linearContainerHeight)
        page.adapter?.notifyDataSetChanged()

        page.recyclerView.setPadding(page.resources.getDimension(R.dimen.exp_group_grid_side_additional_margin).roundToInt(),
            0, page.resources.getDimension(R.dimen.exp_group_grid_side_additional_margin).roundToInt(),
            page.resources.getDimension(R.dimen.exp_page_bottom_padding).roundToInt() + page.additionalRecyclerBottomPadding
        )

        // Restores the saved scroll position, rounding the float offset to whole pixels.
        page.recyclerLayoutManager?.scrollToPositionWithOffset(
            page.lastScrollPosition,
            page.lastScrollOffset.roundToInt())

        page.recyclerView.visibility = View.VISIBLE

        // Only needed once
        page.rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
