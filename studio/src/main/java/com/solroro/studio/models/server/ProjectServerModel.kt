/*
 * Serializable classes describing a project as the server sends it. Each nested class has a
 * toModel method that turns it into its domain counterpart by passing the whole server object to
 * the domain constructor.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.models.id.ProjectId
import com.solroro.studio.models.id.ProjectImageId
import com.solroro.studio.models.id.ProjectSessionId
import kotlinx.serialization.Serializable

@Serializable
class ProjectServerModel(
    val project: Project
) {
    /**
     * Calls the same ProjectDomainModel constructor as Project.toModel, so converting the wrapper
     * or the inner project gives the same kind of result.
     */
    fun toModel(): ProjectDomainModel = ProjectDomainModel(project)

    @Serializable
    class Project(
        val id: ProjectId,
        val sessions: List<ProjectSession>,
        val currentSession: ProjectSessionId,
        val images: List<ImageWithTransform>,
    ) {
        fun toModel(): ProjectDomainModel = ProjectDomainModel(this)
    }

    @Serializable
    class ProjectSession(
        val id: ProjectSessionId,
        val status: String,
        val position: Double,
        val video: String?,
        val introDuration: Int?,
    ) {
        fun toModel(): ProjectDomainModel.ProjectSession = ProjectDomainModel.ProjectSession(this)
    }

    /**
     * If surface is missing from the decoded input, kotlinx.serialization uses "Square". Because
     * it is a var, it can still be changed after decoding.
     */
    @Serializable
    class ImageWithTransform(
        val image: ProjectImage?,
        val projection: ImageTransformation?,
        var surface: String = "Square",
    ) {
        fun toModel(): ProjectDomainModel.ProjectImage = ProjectDomainModel.ProjectImage(this)
    }

    @Serializable
    class ImageTransformation(
        val dx: Float,
        val dy: Float,
        val scale: Float,
        val rotation: Float
    ) {
        fun toModel(): ProjectDomainModel.ImageTransformation = ProjectDomainModel.ImageTransformation(this)
    }

    @Serializable
    class ProjectImage(
        val id: ProjectImageId,
    )
}
