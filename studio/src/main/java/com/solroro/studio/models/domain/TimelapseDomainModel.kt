/*
 * Serializable record of one timelapse video, with mutable version, newness and music-track fields
 * and a derived short date label.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.models.id.TimelapseId
import com.solroro.studio.utils.DateTimeUtils
import com.solroro.studio.utils.serializers.UriSerializer
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when spaceId, isNew or selectedMusicTrackIndex are missing.
 */
@Serializable
data class TimelapseDomainModel(
    var version: Int,
    val experienceName: String,
    val creationDateTimeMillis: Long,
    val videoDurationMillis: Long, // 밀리초 단위 길이
    val experienceId: ExperienceId,

    @Serializable(with = UriSerializer::class)
    val thumbnailUrl: Uri,

    // 각 타임랩스의 고유 식별자입니다.
    val id: TimelapseId,

    val spaceId: SpaceId? = null,

    var isNew: Boolean = false,

    // 사용자가 어떤 음악을 선택했는지 인덱스를 저장
    var selectedMusicTrackIndex: Int? = null
) {
    /**
     * This getter has no backing field, so it is recomputed on each read and never serialized.
     */
    val dateString: String
        get() = DateTimeUtils.getShortDateString(creationDateTimeMillis)
}
