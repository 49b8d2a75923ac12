/*
 * Serializable holder for a single username, which may be null.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class ReplyUser(
    val username: String?,
)
