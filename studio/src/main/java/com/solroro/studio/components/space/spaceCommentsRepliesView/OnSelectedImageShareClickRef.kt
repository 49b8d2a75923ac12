/*
 * Adapts the listener's image-share handler to a (Uri) -> Unit function value.
 */
package com.solroro.studio.components.space.spaceCommentsRepliesView

import android.net.Uri

internal class OnSelectedImageShareClickRef(val listener: SpaceCommentsRepliesUIState.Listener) :
    (Uri) -> Unit by (listener::onSelectedImageShareClick)
