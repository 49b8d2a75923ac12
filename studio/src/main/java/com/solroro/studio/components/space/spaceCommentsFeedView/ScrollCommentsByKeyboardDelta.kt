/*
 * Scrolls the comments list by half the keyboard height change, such as 100 pixels for a 200
 * delta. It suspends, so it must run in a coroutine.
 */
package com.solroro.studio.components.space.spaceCommentsFeedView

import androidx.compose.foundation.gestures.scrollBy

internal suspend fun scrollCommentsByKeyboardDelta(uiState: SpaceCommentsFeedUIState, keyboardDelta: Float) {
    uiState.commentsListState.scrollBy(keyboardDelta / 2)
}
