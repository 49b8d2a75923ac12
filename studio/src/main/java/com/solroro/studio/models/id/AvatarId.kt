/*
 * Wraps a raw string as a distinct avatar Id; serializes as that bare string.
 */
package com.solroro.studio.models.id

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class AvatarId(override val rawValue: String) : Id
