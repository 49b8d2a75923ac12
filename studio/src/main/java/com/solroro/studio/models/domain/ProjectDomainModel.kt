/*
 * Converts a server project into domain form, keeping its id, its current session and its images
 * with their transformations and outline surface. Each nested class wraps one server record, and
 * toModel calls map the records into them.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.components.arCameraView.AROutlineLayer
import com.solroro.studio.models.server.ProjectServerModel
import com.solroro.studio.utils.toNullableUri
import kotlinx.serialization.Serializable
import kotlin.math.roundToLong

class ProjectDomainModel(serverModel: ProjectServerModel.Project) {
    class ProjectSession(serverModel: ProjectServerModel.ProjectSession) {
        val id = serverModel.id
        val status = serverModel.status
        /**
         * The position is rounded before it is multiplied, so 2.6 becomes 3 and then 3000.
         */
        val position = (serverModel.position.roundToLong() * 1000L)
        val video = serverModel.video?.toNullableUri() ?: Uri.EMPTY
        val introDuration = serverModel.introDuration ?: 0
    }

    @Serializable
    class ImageTransformation(val serverModel: ProjectServerModel.ImageTransformation) {
        val dx = serverModel.dx
        val dy = serverModel.dy
        val scale = serverModel.scale
        val rotation = serverModel.rotation
    }

    class ProjectImage(serverModel: ProjectServerModel.ImageWithTransform) {
        val id = serverModel.image?.id
        val transformation = serverModel.projection?.toModel()
        val surface = try {
            // valueOf throws for any name that matches no Size constant, and that case falls back
            // to Square.
            AROutlineLayer.Size.valueOf(serverModel.surface)
        } catch (taskError: Exception) {
            AROutlineLayer.Size.Square
        }
    }

    val id = serverModel.id
    /**
     * Null when no session's id equals currentSession.
     */
    val currentSession = serverModel.sessions.firstOrNull { it.id == serverModel.currentSession }?.toModel()
    /**
     * Entries whose image is null are dropped, so images may be shorter than the server list.
     */
    val images = serverModel.images.mapNotNull { model ->
        model.image?.let {
            model.toModel()
        }
    }
}
