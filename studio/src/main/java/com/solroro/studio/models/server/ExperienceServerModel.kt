/*
 * Describes an experience as kotlinx.serialization decodes it from server JSON, with nested
 * classes for the instructor, the preview media and the tool entries. Conversion goes one way:
 * toModel passes the whole decoded object to ExperienceDomainModel, and PreviewServerModel.toModel
 * does the same for PreviewDomainModel, so any mapping happens in those constructors.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.PreviewDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.InstructorId
import com.solroro.studio.models.id.SpaceId
import kotlinx.serialization.Serializable

/**
 * Properties without a default, such as name, accessLevel, preview, instructor and isLive, must be
 * present in the JSON, and a null for a non-null type makes decoding fail.
 */
@Serializable
class ExperienceServerModel(
    val id: ExperienceId,
    val space: SpaceId?,
    val status: Int?,
    val spacePostAccessLevel: Int?,
    val name: String,
    val accessLevel: Int,
    val preview: PreviewServerModel,
    val description: String?,
    val instructor: Instructor,
    val thumbnail: String?,
    val thumbnailLarge: String?,
    val tools: List<ToolContainer>?,
    val sessions: List<ExperienceSessionServerModel>?,
    val images: List<GalleryImageServerModel>?,
    val creationTabs: List<CreationTabServerModel>?,
    val personalPhotoAccessLevel: Int?,
    val isLive: Boolean,
    val artworkType: List<String>?,
    val publishDate: String?,
    val featuredPosterField: String?,
    val featuredBanner: String?,
    val medium: List<String>?,
    val tags: List<String>?,
) {

    @Serializable
    class Instructor(
        val id: InstructorId,
        val name: String,
        val avatar: String?,
    )

    @Serializable
    class PreviewServerModel(
        val type: String,
        val aspectRatio: Float,
        val params: Params,
    ) {

        fun toModel() = PreviewDomainModel(this)

        /**
         * Both url and poster may be null, so a preview can arrive with no media reference.
         */
        @Serializable
        class Params(
            val url: String?,
            val poster: String?,
        )
    }

    @Serializable
    class ToolContainer(
        val optional: Boolean,
        val tool: Tool,
    ) {
        @Serializable
        class Tool(
            val name: String,
        )
    }

    fun toModel() = ExperienceDomainModel(this)
}
