/*
 * Serializable envelope holding exactly one space post under the spacePost key.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class SingleSpacePostServerModel(
    val spacePost: SpacePostServerModel,
)
