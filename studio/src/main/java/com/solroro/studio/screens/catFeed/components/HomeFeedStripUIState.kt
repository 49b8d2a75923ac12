/*
 * Holds observable strip state (items, scroll position and selected index) and hands clicks and
 * scroll animation to a listener.
 */
package com.solroro.studio.screens.catFeed.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

class HomeFeedStripUIState(
    val listener: Listener,
) {

    val items: SnapshotStateList<HomeFeedStripItemModel> = mutableStateListOf()

    val listState = LazyListState()

    /**
     * Starts at 0 even while items is empty, so check bounds before indexing.
     */
    var selectedItemIndex by mutableIntStateOf(0)

    interface Listener {
        fun onHomeStripItemClick(index: Int)

        fun animateStripToItem(index: Int)
    }
}
