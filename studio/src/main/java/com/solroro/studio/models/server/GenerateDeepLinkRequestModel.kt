/*
 * Serializable model with two required strings, type and id, and no validation of either.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class GenerateDeepLinkRequestModel(
    val type: String,
    val id: String,
)
