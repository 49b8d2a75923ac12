/*
 * Serializable wrapper carrying one comment, typed as a space post server model.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class SingleSpaceCommentServerModel (
    val comment : SpacePostServerModel
)
