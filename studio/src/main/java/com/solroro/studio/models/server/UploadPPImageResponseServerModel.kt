/*
 * Serializable holder for a single ppId string, decoded by kotlinx.serialization.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class UploadPPImageResponseServerModel(
    val ppId: String
)
