/*
 * Converts a server experience list into a cacheable domain model whose items hold values ready
 * for display. Each Item works out its dates, flags and URIs once, when it is built. Only the
 * bookmark flag changes afterwards, and it is backed by Compose state. The cache key is rebuilt
 * from listId, page and publicOnly each time it is read, and callers set those fields after
 * construction.
 */
package com.solroro.studio.models.domain

import android.net.Uri

import androidx.compose.runtime.mutableStateOf

import com.solroro.studio.models.domain.ExperienceDomainModel.AccessLevel
import com.solroro.studio.models.id.ExpFeedId
import com.solroro.studio.models.id.ExpFeedRequestId
import com.solroro.studio.models.server.ExperienceListItemServerModel
import com.solroro.studio.models.server.ExperienceListServerModel
import com.solroro.studio.services.Cacheable
import com.solroro.studio.utils.toLocalDateTime
import com.solroro.studio.utils.toNullableUri

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit

class ExperienceListDomainModel(serverModel: ExperienceListServerModel) : Cacheable<ExpFeedRequestId> {
    val name: String = serverModel.name.orEmpty()
    val experiences: List<Item> = serverModel.experiences.map(ExperienceListDomainModel::Item)
    /**
     * listId, page and publicOnly start as an empty id, null and false, so they must be assigned
     * before cacheId is read.
     */
    var listId: ExpFeedId = ExpFeedId("")
    var page: Int? = null
    var publicOnly: Boolean = false

    override val cacheId: ExpFeedRequestId
        get() = ExpFeedRequestId.generateCacheId(listId.rawValue, page, publicOnly)

    class Item(serverModel: ExperienceListItemServerModel) {
        val id = serverModel.id
        val name: String = serverModel.name
        val preview: PreviewDomainModel = serverModel.preview.toModel()
        val artwork: String? = serverModel.artwork?.thumbnail
        val instructorAvatar: Uri? = serverModel.instructor?.avatar?.toNullableUri()
        val duration: Int = serverModel.duration ?: 0
        // A blank publish date counts as absent, so publishDate, publishDateString and isNew all
        // fall back to null, an empty string and false.
        private val publishDateTime: LocalDateTime? = serverModel.publishDate
            ?.takeIf(String::isNotBlank)
            ?.toLocalDateTime()
        val publishDate: ZonedDateTime? =
            publishDateTime?.atZone(ZoneId.of("UTC"))
        // The parsed time is treated as UTC and formatted in the device zone as a short date, a
        // newline, then a short time, and any formatting exception gives an empty string.
        val publishDateString: String =
            publishDateTime?.let {
                try {
                    val dateFormat =
                        DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
                            .withZone(ZoneId.systemDefault())
                    val timeFormat =
                        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                            .withZone(ZoneId.systemDefault())

                    "${it.atZone(ZoneId.of("UTC")).format(dateFormat)}\n" +
                            it.atZone(ZoneId.of("UTC")).format(timeFormat)
                } catch (e: Exception) {
                    ""
                }
            } ?: ""
        // Unknown server values fall back to Guest
        private val accessLevel: AccessLevel? =
            serverModel.accessLevel?.let { accessLevelVal ->
                AccessLevel.entries.find { it.value == accessLevelVal } ?: AccessLevel.Guest
            }
        val thumbnail: Uri = serverModel.thumbnail?.toNullableUri() ?: Uri.EMPTY
        val isLive: Boolean = serverModel.isLive ?: false
        // Compose state lets any UI that reads isBookmarked recompose when it is toggled.
        private val isBookmarkedState = mutableStateOf(false)
        var isBookmarked: Boolean
            get() = isBookmarkedState.value
            set(value) {
                isBookmarkedState.value = value
            }
        // Only an exact Subscriber match counts as paid, so unknown values (mapped to Guest) and
        // null are free.
        val isPaid = accessLevel == AccessLevel.Subscriber
        // Fixed at construction: a publish time 3 days before now is new, one exactly 7 days
        // before is not, and a future one is never new.
        val isNew: Boolean =
            publishDateTime?.let {
                val currentDateTime = LocalDateTime.now(ZoneId.of("UTC"))
                !it.isAfter(currentDateTime) &&
                        ChronoUnit.DAYS.between(it, currentDateTime) < 7
            } ?: false
        // Video previews use their poster image, and every other preview type uses its own URL.
        val posterUrl: Uri
            get() =
                if (preview.type == PreviewDomainModel.PreviewType.Video) {
                    preview.poster
                } else {
                    preview.url
                }
    }
}
