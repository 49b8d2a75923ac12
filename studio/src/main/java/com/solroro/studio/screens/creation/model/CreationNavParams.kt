/*
 * Bundles the experience, playback position, video Uri, no-instructor flag and optional
 * preselected image, and makes them cacheable under a fresh random id.
 */
package com.solroro.studio.screens.creation.model

import android.net.Uri
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.services.Cacheable
import java.util.UUID

class CreationNavParams(
    val experience: ExperienceDomainModel,
    var currentVideoPosition: Long = 0L,
    var videoUrl: Uri? = null,
    var noInstructorMode: Boolean = false,
    var preSelectedImage: PreSelectedImageParams? = null
) : Cacheable<CreationNavParams.Id> {
    // Random identifier, unique per instance, used as the cache key.
    val id: Id = Id(UUID.randomUUID().toString())

    /**
     * Returns the stored id, so repeated reads give one stable key even after the var fields
     * change.
     */
    override val cacheId: Id
        get() = id

    @JvmInline
    value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id
}
