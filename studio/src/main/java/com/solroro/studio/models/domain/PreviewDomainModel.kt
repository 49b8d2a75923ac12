/*
 * Turns a server preview into display values, matching its type against a fixed enum and parsing
 * its links into Uri objects.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.server.ExperienceServerModel
import com.solroro.studio.utils.EnumCompanion
import com.solroro.studio.utils.WithValues
import com.solroro.studio.utils.toNullableUri

class PreviewDomainModel(serverModel: ExperienceServerModel.PreviewServerModel) {
    enum class PreviewType(override val value: Any) : WithValues {
        Image("Image"),
        Video("Video"),
        Unknown("Unknown");

        companion object : EnumCompanion<PreviewType>
    }

    /**
     * A server type equal to no enum value falls back to Unknown rather than throwing.
     */
    val type = PreviewType.values().firstOrNull { it.value == serverModel.type } ?: PreviewType.Unknown
    val aspectRatio = serverModel.aspectRatio
    val url = serverModel.params.url?.toNullableUri() ?: Uri.EMPTY
    val poster = serverModel.params.poster?.toNullableUri() ?: Uri.EMPTY
    /**
     * Videos use their poster as the still image, while every other type, Unknown included, uses
     * url itself.
     */
    val posterImageUrl = if (type == PreviewType.Video) poster else url
}
