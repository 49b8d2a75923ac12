/*
 * A () -> Unit that forwards each invocation to uiState.hideKeyboard.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

class HideKeyboardClick(val uiState: SpaceCommentsRepliesUIState) : () -> Unit by (uiState::hideKeyboard)
