/*
 * Holds a space post as decoded from server data and turns it into the domain model by handing
 * itself to SpacePostDomainModel.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceAuthorId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.models.id.UserId
import kotlinx.serialization.Serializable

/**
 * Only replyToUser and coppaProtected default to null, so only those keys may be missing from the
 * decoded data.
 */
@Serializable
class SpacePostServerModel(
    val id: SpacePostId,
    val space: SpaceId,
    val author: UserId,
    val spaceAuthorId: SpaceAuthorId,
    val message: String,
    val replyToUser: ReplyUser?=null,
    val mediaItems: List<SpaceMediaItemServerModel>,
    val primaryOrder: Int,
    val likes: Int,
    val commentsCount: Int,
    val createdAt: String?,
    val parentEntityId: ExperienceId?,
    val coppaProtected: Boolean?=null,
) {
    /**
     * The field mapping is done by the SpacePostDomainModel constructor.
     */
    fun toModel() = SpacePostDomainModel(this)
}
