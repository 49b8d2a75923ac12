/*
 * Zero-argument function reference that calls onChildScreenBack on the listener passed as
 * receiver, casting it on each call.
 */
package com.solroro.studio.components.space

import kotlin.jvm.internal.FunctionReferenceImpl

private class SpaceViewChildScreenBackRef(
    p0: Any?
) : FunctionReferenceImpl(0, p0, SpaceUIState.Listener::class.java, "onChildScreenBack", "onChildScreenBack()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as SpaceUIState.Listener).onChildScreenBack() }
}
