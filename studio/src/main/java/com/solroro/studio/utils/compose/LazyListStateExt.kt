/*
 * Observes list layout through snapshot flows, reporting the first or last visible item index or
 * the first visible item's offset with nulls and repeats dropped, and scrolls to an index with an
 * offset aimed at centring it in the viewport.
 */
package com.solroro.studio.utils.compose

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

fun LazyListState.collectLastVisibleIndexIn(scope: CoroutineScope, collector: FlowCollector<Int>) {
    scope.launch {
        snapshotFlow { layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .filterNotNull()
            .distinctUntilChanged()
            .collect(collector)
    }
}

fun LazyListState.collectFirstVisibleIndexIn(scope: CoroutineScope, collector: FlowCollector<Int>) {
    scope.launch {
        snapshotFlow { layoutInfo.visibleItemsInfo.firstOrNull()?.index }
            .filterNotNull()
            .distinctUntilChanged()
            .collect(collector)
    }
}

/**
 * Returns a cold flow instead of launching in a scope; nothing is read until the caller collects
 * it.
 */
fun LazyListState.collectFirstItemOffset(): Flow<Int> {
    return snapshotFlow { layoutInfo.visibleItemsInfo.firstOrNull()?.offset }
        .filterNotNull()
        .distinctUntilChanged()
}

fun LazyListState.animateScrollAndCentralizeItem(
    index: Int,
    scope: CoroutineScope,
    animate: Boolean = false,
) {
    // Read before launching; if nothing is visible, the index is scrolled to with no offset.
    val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull()
    scope.launch {
        if (itemInfo != null) {
            // Half of the viewport size along the scroll axis, without content padding
            val center = if (layoutInfo.orientation == Orientation.Horizontal) {
                layoutInfo.viewportSize.width -
                    layoutInfo.beforeContentPadding -
                    layoutInfo.afterContentPadding
            } else {
                layoutInfo.viewportSize.height -
                    layoutInfo.beforeContentPadding -
                    layoutInfo.afterContentPadding
            } / 2
            // Half the size of the first visible item, not of the item at index.
            val childCenter = itemInfo.size / 2
            if (animate) {
                // Example: vertical, height 1000, no padding gives center 500; size 100 gives 50,
                // so offset -450 puts the item's start 450 px in and its middle at 500.
                animateScrollToItem(index, -center + childCenter)
            } else {
                scrollToItem(index, -center + childCenter)
            }
        } else {
            if (animate) {
                animateScrollToItem(index)
            } else {
                scrollToItem(index)
            }
        }
    }
}
