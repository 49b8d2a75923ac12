/*
 * Serializable author record in which only the avatar may be null.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class SpaceAuthorServerModel(
    val avatar: String?,
    val username: String,
    val instructor: Boolean,
)
