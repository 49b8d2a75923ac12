/*
 * Wraps a raw string in its own Id type, serialized as the bare string.
 */
package com.solroro.studio.models.id

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class SpaceId(override val rawValue: String) : Id
