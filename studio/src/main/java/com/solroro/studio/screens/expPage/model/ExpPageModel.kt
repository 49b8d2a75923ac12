/*
 * Copies an ExperienceDomainModel into the fixed values an experience page reads, computing them
 * once at construction. Only the bookmark flag changes afterwards, and it lives in Compose state
 * so that writes through isBookmarked recompose any reader.
 */
package com.solroro.studio.screens.expPage.model

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.PreviewDomainModel
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.utils.DateTimeUtils
import com.solroro.studio.utils.Globals
import java.time.ZoneId
import java.time.ZonedDateTime

class ExpPageModel(domainModel: ExperienceDomainModel) {
    val id = domainModel.id
    val name = domainModel.name
    val isLive = domainModel.isLive
    val instructorAvatarUrl: Uri = domainModel.instructorAvatarUrl
    val instructorName = domainModel.instructorName
    val posterUrl: Uri = domainModel.preview.posterImageUrl
    /**
     * In devMode the description is repeated ten times; otherwise it is passed through unchanged.
     */
    val description = domainModel.description.let {
        if (Globals.devMode) it.repeat(10)
        else it
    }

    val preview: PreviewDomainModel = domainModel.preview
    private val isBookmarkedState = mutableStateOf(domainModel.isBookmarked)
    var isBookmarked: Boolean
        get() = isBookmarkedState.value
        set(value) { isBookmarkedState.value = value }
    /**
     * Taken from the first session only, and formatted from seconds; null when there are no
     * sessions or that session's duration is null.
     */
    val duration = domainModel.sessions.firstOrNull()?.duration
        ?.let { DateTimeUtils.convertSecondsToTimeString(it) }

    val isPaid = domainModel.isPaid

    /**
     * Each domain image becomes a Gallery-typed ArtworkImage, and the image's layers are added to
     * its layers list after construction.
     */
    val images = domainModel.images.map { imageModel ->
        ArtworkImage(imageModel.id.rawValue,ArtworkType.Gallery, imageModel.name, imageModel.artwork).apply {
            (layers as MutableList).addAll(imageModel.layers)
        }
    }

    /**
     * The domain date is placed in the UTC zone; stays null when the domain model has none.
     */
    val publishDate: ZonedDateTime? = domainModel.publishDate?.atZone(ZoneId.of("UTC"))
}
