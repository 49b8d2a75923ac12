/*
 * One paper background entry; any of its three strings may decode as null.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class PaperBackground(
    val file: String?,
    val thumbnail: String?,
    val name: String?
)
