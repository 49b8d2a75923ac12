/*
 * Zero-argument function reference that notifies the bound listener through
 * onRepliesSubscribeFlowEnd when invoked, casting the receiver on each call.
 */
package com.solroro.studio.components.space

import kotlin.jvm.internal.FunctionReferenceImpl

private class SpaceViewRepliesEndRef(
    p0: Any?
) : FunctionReferenceImpl(0, p0, SpaceUIState.Listener::class.java, "onRepliesSubscribeFlowEnd", "onRepliesSubscribeFlowEnd()V", 0), Function0<Unit> {
    override fun invoke() { (this.receiver as SpaceUIState.Listener).onRepliesSubscribeFlowEnd() }
}
