/*
 * Carries the space, experience and video for adding a post, cached under a random id fixed when
 * the instance is created.
 */
package com.solroro.studio.screens.addSpacePost.model

import android.net.Uri

import com.solroro.studio.services.Cacheable

import java.util.UUID

class AddSpacePostNavParams(
    val spaceId: String,
    val experienceId: String,
    val videoUri: Uri,
) : Cacheable<AddSpacePostNavParams.Id> {
    /**
     * Generated per instance, so two params with identical fields still get distinct cache keys.
     */
    val id: Id = Id(UUID.randomUUID().toString())

    @JvmInline
    value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id

    override val cacheId: Id
        get() = id
}
