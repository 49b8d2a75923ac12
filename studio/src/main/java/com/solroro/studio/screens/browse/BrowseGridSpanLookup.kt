/*
 * Maps a grid position to a span. It looks up the item at that index and passes it to span within
 * the same span scope, so span can read values such as the line's span count.
 */
package com.solroro.studio.screens.browse

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class BrowseGridSpanLookup(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan {
        val item = items[p2]
        return span(p1, item)
    }
}
