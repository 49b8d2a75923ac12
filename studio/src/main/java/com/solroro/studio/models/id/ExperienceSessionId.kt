/*
 * Typed session identifier, inlined to its String and serialized as one.
 */
package com.solroro.studio.models.id

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ExperienceSessionId(override val rawValue: String) : Id
