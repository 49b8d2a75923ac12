/*
 * Serializable feed item with read-only fields that are converted into a domain model through
 * toModel.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.models.id.CatFeedItemId
import com.solroro.studio.models.id.ExpFeedId
import com.solroro.studio.models.id.ExperienceId
import kotlinx.serialization.Serializable

@Serializable
class CatFeedItemServerModel(
        val id: CatFeedItemId,
        val type: Int,
        val name: String,
        val allowDismiss: Boolean = false,
        val uiElement: UIElementServerModel?,
        val experienceFeed: ExpFeedId?,
        val experience: ExperienceId?,
        val feed: CatFeedId?,
        val bannerUrl: String?,
        val videoUrl: String?,
        val screenName: String?
) {
    /**
     * Passes this whole instance to the domain model's constructor, which does the conversion.
     */
    fun toModel() = CatFeedItemDomainModel(this)
}
