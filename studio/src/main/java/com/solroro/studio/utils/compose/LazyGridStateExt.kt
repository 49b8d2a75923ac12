/*
 * Launches a coroutine in the given scope that sends the last visible grid cell index to the
 * collector each time it changes after layout.
 */
package com.solroro.studio.utils.compose

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

fun LazyGridState.collectLastVisibleIndexIn(scope: CoroutineScope, collector: FlowCollector<Int>) {
    scope.launch {
        // Null before any cell is laid out; such reads are dropped.
        snapshotFlow { layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .filterNotNull()
            .distinctUntilChanged()
            .collect(collector)
    }
}
