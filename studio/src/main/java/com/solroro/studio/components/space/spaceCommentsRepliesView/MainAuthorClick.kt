/*
 * A () -> Unit that forwards each invocation to listener.onMainAuthorClick.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

class MainAuthorClick(val listener: SpaceCommentsRepliesUIState.Listener) : () -> Unit by (listener::onMainAuthorClick)
