/*
 * Decodes a video upload permission response holding a nullable space post and nullable upload
 * info.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SpacePostVideoUploadPermissionResponseServerModel(
    val spacePost: SpacePostServerModel?,
    val uploadInfo: UploadInfo?
) {

    /**
     * Fields stay raw JSON, so any set of keys decodes.
     */
    @Serializable
    data class UploadInfo(
        val url: String,
        val fields: JsonObject
    )

}
