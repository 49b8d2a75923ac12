/*
 * Adapts the listener's onAddCaptionSuccess into a two-argument function value. Each call passes
 * the post and the content type straight through, unchanged.
 */
package com.solroro.studio.components.space

import com.solroro.studio.components.space.addCaption.AddCaptionViewContentType
import com.solroro.studio.models.domain.SpacePostDomainModel

private class AddCaptionSuccessAction(private val listener: SpaceUIState.Listener) :
    (SpacePostDomainModel, AddCaptionViewContentType) -> Unit {
    override fun invoke(post: SpacePostDomainModel, contentType: AddCaptionViewContentType) {
        listener.onAddCaptionSuccess(post, contentType)
    }
}
