/*
 * Wraps a space post with flags for delete-button visibility and root status, root defaulting to
 * false.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.services.ScreenDimensionsSvc
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.toDp

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpaceCommentsFeedUIState(
    val listener: Listener,
) : KoinComponent {
    private val screenDimensionsSvc: ScreenDimensionsSvc by inject()
    /**
     * Stays declared above listTopPadding and overscrollLimit, which read it during construction.
     */
    private val initialFirstItemOffset = 22.dp

    val commentsListState = LazyListState()
    val commentsList = mutableStateListOf<CommentDataModel>()
    var isRefreshing by mutableStateOf(false)

    val listSpacing = 14.dp
    /**
     * Computed at construction, so Koin must already provide the screen dimensions service; if
     * toDp yields 360dp, the padding is 360 - 22 - 14 = 324dp.
     */
    val listTopPadding = screenDimensionsSvc.screenWidth.toDp() - initialFirstItemOffset - listSpacing
    /**
     * 22dp plus 24dp gives 46dp, converted to pixels once at construction.
     */
    val overscrollLimit = (initialFirstItemOffset + 24.dp).toPx()

    interface Listener {
        fun onScreenOpen()

        fun addNewComment(comment: SpacePostDomainModel)

        fun onAuthorClick(
            index: Int,
            name: String,
        )

        fun onCommentDeleteClick(comment: SpacePostDomainModel)
    }
}
