/*
 * A separate wrapper type, so other Id wrappers can't be passed as gallery image IDs.
 */
package com.solroro.studio.models.id

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class GalleryImageId(
  override val rawValue: String,
) : Id
