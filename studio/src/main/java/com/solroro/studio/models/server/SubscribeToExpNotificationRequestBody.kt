/*
 * Serializable body for the subscription request; any field left out defaults to type "Published",
 * with a null token and a null user.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.id.UserId
import kotlinx.serialization.Serializable

@Serializable
data class SubscribeToExpNotificationRequestBody(
    val type: String = "Published",
    val notificationToken: String? = null,
    val user: UserId? = null,
)
