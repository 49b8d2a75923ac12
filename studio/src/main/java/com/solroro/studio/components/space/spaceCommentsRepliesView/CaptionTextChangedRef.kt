/*
 * Wraps the state's caption-change handler as a (String) -> Unit, so the state is its only target.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

internal class CaptionTextChangedRef(val uiState: SpaceCommentsRepliesUIState) : (String) -> Unit by (uiState::captionTextChanged)
