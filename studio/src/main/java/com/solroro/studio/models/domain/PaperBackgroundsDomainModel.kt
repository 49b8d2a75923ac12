/*
 * Maps each server background entry to a PaperBackground, keeping their order.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.server.PaperBackgroundsServerModel
import com.solroro.studio.utils.toNullableUri

class PaperBackgroundsDomainModel(
    val serverModel: PaperBackgroundsServerModel
) {
    /**
     * Built once at construction; an address that is null or converts to null becomes Uri.EMPTY,
     * and a missing name becomes an empty string.
     */
    val backgrounds = serverModel.paperBackgrounds.map {
        PaperBackground(
            it.file?.toNullableUri() ?: Uri.EMPTY,
            it.thumbnail?.toNullableUri() ?: Uri.EMPTY,
            it.name ?: ""
        )
    }
}
