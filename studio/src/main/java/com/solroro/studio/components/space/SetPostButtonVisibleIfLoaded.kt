/*
 * Sets the add-post flag to true once content has loaded, and never sets it back to false.
 */
package com.solroro.studio.components.space

import androidx.compose.runtime.MutableState

internal suspend fun setPostButtonVisibleIfLoaded(
    uiState: SpaceUIState,
    addPostButtonVisible: MutableState<Boolean>,
) {
    if (uiState.contentLoaded) addPostButtonVisible.value = true
}
