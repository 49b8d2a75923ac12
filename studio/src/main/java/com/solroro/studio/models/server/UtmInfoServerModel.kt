/*
 * Serializable pair of required, non-null utm_source and utm_campaign strings.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class UtmInfoServerModel(
    val utm_source: String,
    val utm_campaign: String
)
