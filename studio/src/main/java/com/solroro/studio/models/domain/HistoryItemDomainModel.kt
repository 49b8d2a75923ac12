/*
 * Holds one viewing-history entry for an experience, with its instructor, poster and bookmark
 * details.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.InstructorId
import kotlinx.serialization.Serializable

/**
 * The serializer is generated by kotlinx serialization; experienceId is fixed, while every other
 * field can be reassigned after creation.
 */
@Serializable
data class HistoryItemDomainModel(
    val experienceId: ExperienceId,
    var updatedTime: Long,
    var instructorId: InstructorId,
    var instructorName: String,
    var instructorAvatar: String,
    var posterUrl: String,
    var experienceName: String,
    var isBookmarked: Boolean,
    var imageAspectRatio: Float,
)
