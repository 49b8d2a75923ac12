/*
 * Wraps a session video, using Uri.EMPTY when toNullableUri yields null or url is absent, and 0
 * for a missing intro duration.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.server.SessionVideoServerModel
import com.solroro.studio.utils.toNullableUri

class SessionVideoDomainModel(val serverModel: SessionVideoServerModel) {
    val url = serverModel.video.url?.toNullableUri() ?: Uri.EMPTY
    val duration = serverModel.video.duration
    val introDuration = serverModel.video.introDuration ?: 0
}
