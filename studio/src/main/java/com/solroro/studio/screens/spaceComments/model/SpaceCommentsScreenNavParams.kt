/*
 * Carries the comments screen's arguments through the cache. Each instance makes its own random id
 * and exposes it as cacheId, and the view model later takes the params out of the cache by that
 * id. The class is Serializable and all its fields are read-only.
 */
package com.solroro.studio.screens.spaceComments.model

import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.SpacePostId
import com.solroro.studio.services.Cacheable

import java.io.Serializable
import java.util.UUID

class SpaceCommentsScreenNavParams: Serializable, Cacheable<SpaceCommentsScreenNavParams.Id> {

    // region Variables

    val id: Id

    // endregion

    // region Constructors

    constructor(
        spacePostId: SpacePostId?,
        spaceId: SpaceId?,
        expId: ExperienceId?,
        spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel,
    ): super() {
        // Each instance gets a new random UUID, so two param objects for the same post still get
        // different cache keys.
        this.id = Id(UUID.randomUUID().toString())
        this.spacePostId = spacePostId
        this.spaceId = spaceId
        this.expId = expId
        this.spacePostAccessLevel = spacePostAccessLevel
    }

    // endregion

    // region Instance Methods

    override val cacheId: Id
        get() = id

    // endregion

    // region Properties

    val spacePostId: SpacePostId?
    val spaceId: SpaceId?
    val expId: ExperienceId?
    val spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel

    // endregion

    // region < Id >

    @JvmInline
    value class Id(override val rawValue: String): com.solroro.studio.models.id.Id

    // endregion
}
