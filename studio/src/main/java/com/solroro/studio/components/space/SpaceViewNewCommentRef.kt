/*
 * Zero-argument function reference that calls newCommentAdded on the listener held as receiver,
 * casting it on each call.
 */
package com.solroro.studio.components.space

import kotlin.jvm.internal.FunctionReferenceImpl

private class SpaceViewNewCommentRef(
    p0: Any?
) : FunctionReferenceImpl(0, p0, SpaceUIState.Listener::class.java, "newCommentAdded", "newCommentAdded()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as SpaceUIState.Listener).newCommentAdded() }
}
