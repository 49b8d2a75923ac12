/*
 * Zero-argument function reference that forwards to the bound listener's commendDeleted handler; a
 * receiver that is not a listener fails at the cast.
 */
package com.solroro.studio.components.space

import kotlin.jvm.internal.FunctionReferenceImpl

private class SpaceViewCommentDeletedRef(
    p0: Any?
) : FunctionReferenceImpl(0, p0, SpaceUIState.Listener::class.java, "commendDeleted", "commendDeleted()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as SpaceUIState.Listener).commendDeleted() }
}
