/*
 * Carries what one strip item shows and its navigation target, with the aspect ratio defaulting to
 * 0.8 and the instructor avatar to null.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import java.time.ZonedDateTime

class StripItemDomainModel(
    val name: String?,

    val thumbnailUri: Uri?,
    val posterUri: Uri?,
    val itemToNavigate: CatFeedItemNavigateModel,

    val thumbnailAspectRatio: Float = 0.8f,

    val isPaid: Boolean,
    val isLive: Boolean,
    val publishDate: ZonedDateTime?,

    val instructorAvatar: Uri? = null,
)
