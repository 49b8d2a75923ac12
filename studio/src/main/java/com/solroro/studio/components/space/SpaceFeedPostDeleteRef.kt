/*
 * Forwards each post to the onPostDeleteButtonClick handler of the listener bound as receiver,
 * acting as a one-argument function reference.
 */
package com.solroro.studio.components.space

import com.solroro.studio.models.domain.SpacePostDomainModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class SpaceFeedPostDeleteRef(
    p0: Any?
) : FunctionReferenceImpl(1, p0, SpaceUIState.Listener::class.java, "onPostDeleteButtonClick", "onPostDeleteButtonClick(Lcom/solroro/studio/models/domain/SpacePostDomainModel;)V", 0), Function1<SpacePostDomainModel, Unit> {
    /**
     * The receiver is cast on every call, so a receiver that is not a listener throws here.
     */
    override fun invoke(p0: SpacePostDomainModel) { (this.receiver as SpaceUIState.Listener).onPostDeleteButtonClick(p0) }
}
