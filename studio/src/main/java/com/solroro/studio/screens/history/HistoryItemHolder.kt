/*
 * Pairs a history item with a Compose state flag for its bookmark.
 */
package com.solroro.studio.screens.history

import androidx.compose.runtime.MutableState
import com.solroro.studio.models.domain.HistoryItemDomainModel

class HistoryItemHolder (
    val item: HistoryItemDomainModel,
    val isBookmarked: MutableState<Boolean>,
)
