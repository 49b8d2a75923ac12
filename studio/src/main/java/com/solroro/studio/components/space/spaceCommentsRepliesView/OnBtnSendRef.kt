/*
 * Adapts the listener's send-button handler to a plain () -> Unit value.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

internal class OnBtnSendRef(val listener: SpaceCommentsRepliesUIState.Listener) : () -> Unit by (listener::onBtnSend)
