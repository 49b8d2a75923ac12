/*
 * Turns an ExperienceServerModel into the app's domain object. Raw numeric and string codes become
 * nested enums with fallback values, missing lists and text become empty values, and flags such as
 * isPaid and isNew are worked out once, in the init block. Computed properties then format the
 * publish date and pick a poster URI from the stored fields. Instances are Cacheable under their
 * id, and isBookmarked and artworkType are the only fields that can change after construction.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.InstructorId
import com.solroro.studio.models.id.SessionId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.server.ExperienceServerModel
import com.solroro.studio.services.Cacheable
import com.solroro.studio.utils.EnumCompanion
import com.solroro.studio.utils.WithValues
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.toLocalDateTime
import com.solroro.studio.utils.toNullableUri
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit

class ExperienceDomainModel(serverModel: ExperienceServerModel): Cacheable<ExperienceId> {
    val id: ExperienceId
    val name: String
    val accessLevel: AccessLevel
    val status: ExperienceStatus?
    val personalPhotoAccessLevel: PersonalPhotoAccessLevel
    val preview: PreviewDomainModel
    val instructorId: InstructorId
    val instructorName: String
    val instructorAvatarUrl: Uri
    val featuredBanner: String?
    val medium: List<String>?
    val tags: List<String>?
    val isPaid: Boolean
    val isNew: Boolean
    val thumbnail: Uri
    val thumbnailLarge: Uri?
    val spacePostAccessLevel: SpacePostAccessLevel
    val sessions: List<ExperienceSession>
    val featuredPosterField: FeaturedPosterField
    val description: String
    val tools: List<Tool>
    val images: List<GalleryImageDomainModel>
    val creationTabs: List<CreationTab>?
    var artworkType: List<ArtworkTypeDomainModel>?
    val isLive: Boolean
    val spaceId: SpaceId?

    val publishDate: LocalDateTime?
    val zonedPublishDate: ZonedDateTime?

    var isBookmarked: Boolean = false

    /**
     * The Int values are the codes the server sends, and the init block matches against them.
     */
    enum class AccessLevel(override val value: Int): WithValues {
        Guest(0),
        User(1),
        Subscriber(2);

        companion object: EnumCompanion<AccessLevel>
    }

    enum class ExperienceStatus(override val value: Int): WithValues {
        Draft(0),
        Public(1),
        RC(2);

        companion object: EnumCompanion<ExperienceStatus>
    }

    enum class PersonalPhotoAccessLevel {
        Guest,
        Member;
    }

    enum class SpacePostAccessLevel(override val value: Int): WithValues {
        Locked(0),
        User(1),
        Member(2),
        Instructor(3);

        companion object: EnumCompanion<SpacePostAccessLevel>
    }

    enum class FeaturedPosterField(override val value: String): WithValues {
        Thumbnail("Thumbnail"),
        Preview("Preview");

        companion object: EnumCompanion<FeaturedPosterField>
    }

    enum class CreationTab {
        Studio, Artwork, Trace, Space;

        /**
         * Each tab resolves its display name through getLocalized using a fixed key.
         */
        val localizedName get() = when (this) {
            CreationTab.Studio -> "CreationStudioTab".getLocalized()
            CreationTab.Artwork -> "CreationArtworkTab".getLocalized()
            CreationTab.Trace -> "CreationTraceTab".getLocalized()
            CreationTab.Space -> "CreationSpaceTab".getLocalized()
        }
    }

    class ExperienceSession(val id: SessionId, val duration: Int, val introDuration: Int = 0)

    class Tool(val isOptional: Boolean, val name: String)

    enum class ArtworkTypeDomainModel(override val value: String): WithValues {
        Gallery("Gallery"),
        Photo("Photo"),
        Text("Text");

        companion object: EnumCompanion<ArtworkTypeDomainModel>
    }

    init {
        id = serverModel.id
        name = serverModel.name
        // An unknown code falls back to Guest, so a server value of 5 gives Guest and, later,
        // isPaid false.
        accessLevel = AccessLevel.values().firstOrNull() { it.value == serverModel.accessLevel } ?: AccessLevel.Guest
        // Unlike the other enums, a missing or unrecognized status stays null instead of taking a
        // default.
        status = serverModel.status?.let { value -> ExperienceStatus.values().firstOrNull() { it.value == value }}
        // Only code 1 gives Guest, and any other value, including 0, gives Member.
        personalPhotoAccessLevel = if (serverModel.personalPhotoAccessLevel == 1) PersonalPhotoAccessLevel.Guest else PersonalPhotoAccessLevel.Member
        preview = serverModel.preview.toModel()
        instructorId = serverModel.instructor.id
        instructorName = serverModel.instructor.name
        // If there is no avatar or toNullableUri yields null, Uri.EMPTY is used so the field is
        // never null.
        instructorAvatarUrl = serverModel.instructor.avatar?.toNullableUri() ?: Uri.EMPTY
        featuredBanner = serverModel.featuredBanner
        // Hyphens become spaces, so "digital-painting" reads "digital painting". A null list stays
        // null.
        medium = serverModel.medium?.map { it.replace("-", " ") }
        tags = serverModel.tags?.map { it.replace("-", " ") }
        // This must run after accessLevel is set, and it relies on the Guest fallback for unknown
        // codes.
        isPaid = accessLevel == AccessLevel.Subscriber
        // Now is taken in UTC, like the parsed publish date. A missing publish date counts as
        // published now, so it reads as new; DAYS.between truncates, so six days and 23 hours still
        // gives 6 and counts as new.
        isNew = ChronoUnit.DAYS.between(serverModel.publishDate?.toLocalDateTime() ?: LocalDateTime.now(ZoneId.of("UTC")), LocalDateTime.now(ZoneId.of("UTC"))) < 7
        thumbnail = serverModel.thumbnail?.toNullableUri() ?: Uri.EMPTY
        thumbnailLarge = serverModel.thumbnailLarge?.toNullableUri()
        // A missing code is treated as 2, and an unmatched code also lands on Member, so both
        // paths give Member.
        spacePostAccessLevel = SpacePostAccessLevel.values().firstOrNull() { it.value == (serverModel.spacePostAccessLevel ?: 2) } ?: SpacePostAccessLevel.Member
        sessions = serverModel.sessions?.map { ExperienceSession(it.id, it.video.duration, it.introDuration ?: 0 ) } ?: listOf()
        // A missing or unrecognized field name defaults to Thumbnail, which posterUrl then uses.
        featuredPosterField = serverModel.featuredPosterField?.let { value -> FeaturedPosterField.values().firstOrNull() { it.value == value }} ?: FeaturedPosterField.Thumbnail
        description = serverModel.description ?: ""
        tools = serverModel.tools?.map { Tool(it.optional, it.tool.name) } ?: listOf()
        images = serverModel.images?.map { it.toModel() } ?: listOf()
        creationTabs = serverModel.creationTabs?.map { it.toModel() }
        // Unrecognized type strings are dropped by mapNotNull, so ["Photo", "Video"] becomes
        // [Photo].
        artworkType = serverModel.artworkType?.mapNotNull { ArtworkTypeDomainModel.values().firstOrNull { at -> at.value == it } }
        isLive = serverModel.isLive
        spaceId = serverModel.space

        publishDate = serverModel.publishDate?.toLocalDateTime()
        // The parsed local time is taken to be UTC, which matches the UTC clock used for isNew.
        zonedPublishDate = publishDate?.atZone(ZoneId.of("UTC"))
    }

    val publishDateString: String
        get() {
            // A missing publish date gives an empty string, not a placeholder.
            val date = publishDate ?: return ""
            // The UTC instant is shown in the device's zone, with date and time each in SHORT
            // localized style and joined by a space.
            return "${date.atZone(ZoneId.of("UTC")).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).withZone(ZoneId.systemDefault()))} ${date.atZone(ZoneId.of("UTC")).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withZone(ZoneId.systemDefault()))}"
        }

    val publishDateUTC: String
        get() {
            val date: ZonedDateTime = zonedPublishDate ?: return ""
            // Because the zone is UTC, the Z pattern letter always prints the offset as +0000.
            return date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z"))
        }

    val posterUrl: Uri
        get() {
            // For Thumbnail the large thumbnail is preferred, and the regular one is used when it
            // is null. Otherwise a video preview gives its poster image and any other preview
            // gives its url.
            return if (featuredPosterField == FeaturedPosterField.Thumbnail) {
                thumbnailLarge ?: thumbnail
            } else {
                if (preview.type == PreviewDomainModel.PreviewType.Video) preview.poster else preview.url
            }
        }

    fun getToolsList(recommended: Boolean): List<String> {
        // Passing true returns the non-optional tools and false returns the optional ones. With A
        // optional and B required, getToolsList(true) gives [B].
        return tools.filter { it.isOptional != recommended }.map { it.name }
    }

    /**
     * This initializer runs after the init block because it comes later in the class, so id is
     * already assigned.
     */
    override val cacheId: ExperienceId = id

}
