/*
 * Serializable wrapper carrying only a string id for a membership.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class Membership(
    val id: String,
)
