/*
 * Serializable wrapper that carries a list of PersonalizationAvatarServerModel entries, which may
 * be empty.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class PersonalizationAvatarsResponseServerModel(
    val avatars: List<PersonalizationAvatarServerModel>
)
