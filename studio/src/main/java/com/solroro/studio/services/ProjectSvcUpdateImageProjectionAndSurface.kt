/*
 * A suspending pass-through that hands the image id, projection and surface size unchanged to
 * ProjectSvc.updateImage, so it must be called from a coroutine.
 */
package com.solroro.studio.services

import com.solroro.studio.components.arCameraView.AROutlineLayer
import com.solroro.studio.models.domain.ProjectDomainModel

internal suspend fun ProjectSvc.updateImageProjectionAndSurface(
    imageId: String,
    projection: ProjectDomainModel.ImageTransformation,
    surface: AROutlineLayer.Size
) {
    updateImage(imageId, projection, surface)
}
