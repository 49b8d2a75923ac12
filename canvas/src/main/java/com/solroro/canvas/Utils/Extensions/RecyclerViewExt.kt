/*
 * Attaches a SnapHelper and registers a SnapOnScrollListener on a RecyclerView in one call, then
 * returns that listener, which stays registered until it is removed.
 */
package com.solroro.canvas.Utils.Extensions

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import com.solroro.canvas.Utils.CustomListener.SnapOnScrollListener

fun RecyclerView.attachSnapHelperWithListener(
    snapHelper: SnapHelper,
    behavior: SnapOnScrollListener.Behavior = SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL,
    onSnapPositionChangeListener: OnSnapPositionChangeListener
): SnapOnScrollListener {
    snapHelper.attachToRecyclerView(this)
    val snapOnScrollListener = SnapOnScrollListener(snapHelper, behavior, onSnapPositionChangeListener)
    // A new listener is added on every call, so calling this twice registers two listeners.
    addOnScrollListener(snapOnScrollListener)
    return snapOnScrollListener
}
