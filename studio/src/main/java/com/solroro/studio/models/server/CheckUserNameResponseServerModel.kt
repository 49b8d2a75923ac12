/*
 * Serializable server response saying whether a checked user name is available.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class CheckUserNameResponseServerModel(
    val available: Boolean,
)
