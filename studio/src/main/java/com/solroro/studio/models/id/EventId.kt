/*
 * Wraps a raw string as a distinct event Id; serializes as that bare string.
 */
package com.solroro.studio.models.id

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class EventId(override val rawValue: String) : Id
