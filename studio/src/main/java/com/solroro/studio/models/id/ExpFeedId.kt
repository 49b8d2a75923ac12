/*
 * Wraps a raw string as a distinct feed Id; serializes as that bare string.
 */
package com.solroro.studio.models.id

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ExpFeedId(override val rawValue: String) : Id
