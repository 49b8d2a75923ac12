/*
 * Typed experience identifier that serializes as the bare string, not an object.
 */
package com.solroro.studio.models.id

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ExperienceId(
  override val rawValue: String,
) : Id
