/*
 * Holds the playback and sharing options handed to the video screen and lets a Cacheable cache
 * store them under a random id.
 */
package com.solroro.studio.screens.videoScreen.model

import android.net.Uri
import com.solroro.studio.services.Cacheable
import java.util.UUID

class VideoScreenNavParams(
  val videoUrl: Uri,
  val autoClose: Boolean = false,

  val fillHeight: Boolean = true,

  val showShareBtn: Boolean = false,

  val downloadBeforeShare: Boolean = false,

  val loop: Boolean = false,

  val videoAnalyticsType: String = "",

  val closeAction: ((magnitude: Int) -> Unit)? = null
): Cacheable<VideoScreenNavParams.Id> {

  /**
   * A new random UUID is made per instance, so two objects with identical options still get
   * different ids.
   */
  val id = Id(UUID.randomUUID().toString())
  override val cacheId: Id
    get() = id

  @JvmInline
  value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id
}
