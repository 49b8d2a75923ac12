/*
 * Exposes the session video's duration as a domain value.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.ExperienceSessionVideoServerModel

class ExperienceSessionVideoDomainModel(val serverModel: ExperienceSessionVideoServerModel) {
    val duration = serverModel.video.duration
}
