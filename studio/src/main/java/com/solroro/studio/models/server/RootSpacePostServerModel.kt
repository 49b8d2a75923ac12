/*
 * Serializable wrapper that nests one required SpacePostServerModel under the rootPost key.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class RootSpacePostServerModel(
    val rootPost: SpacePostServerModel,
)
