/*
 * Wraps a raw string as a distinct feed-item Id; serializes as that bare string.
 */
package com.solroro.studio.models.id

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CatFeedItemId(override val rawValue: String) : Id
