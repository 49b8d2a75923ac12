/*
 * A () -> Unit that forwards each invocation to listener.onSendTextClick.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

class SendTextClick(val listener: SpaceCommentsRepliesUIState.Listener) : () -> Unit by (listener::onSendTextClick)
