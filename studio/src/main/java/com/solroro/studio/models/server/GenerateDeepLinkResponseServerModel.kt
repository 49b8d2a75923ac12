package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

// Response: { "url": "..." }

@Serializable
data class GenerateDeepLinkResponseServerModel(
    val url: String?
)
