package com.solroro.studio.models.server

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is an experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
class RequestSpacePostVideoUploadPermissionBody(
    val message: String,
    // Always sent, even when left at its default.
    @EncodeDefault
    val requestVideoUpload: Boolean = true,
)
