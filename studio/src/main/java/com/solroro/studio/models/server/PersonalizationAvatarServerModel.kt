/*
 * Serializable model of one avatar: an AvatarId paired with a url that may be null.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.id.AvatarId
import kotlinx.serialization.Serializable

@Serializable
class PersonalizationAvatarServerModel(
    val id: AvatarId,
    val url: String?
)
