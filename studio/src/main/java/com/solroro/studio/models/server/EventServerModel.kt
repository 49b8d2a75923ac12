/*
 * Serializable wrapper around one nested event record, turned into the domain model through
 * toModel.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.EventDomainModel
import com.solroro.studio.models.id.EventId
import com.solroro.studio.models.id.ExpFeedId
import kotlinx.serialization.Serializable

@Serializable
class EventServerModel(val event: Event) {
    fun toModel(): EventDomainModel {
        // Passes the whole wrapper, not just the nested event, to the domain model constructor.
        return EventDomainModel(this)
    }

    @Serializable
    class Event(
        val id: EventId,
        val enabled: Boolean,
        val loginRequired: Boolean,
        val feed: ExpFeedId
    )
}
