/*
 * Copies an avatar's id and turns its address into a Uri, using Uri.EMPTY when it is absent or
 * converts to null.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.server.PersonalizationAvatarServerModel
import com.solroro.studio.utils.toNullableUri

class PersonalizationAvatarDomainModel(
    serverModel: PersonalizationAvatarServerModel
) {
    val id = serverModel.id
    val url = serverModel.url?.toNullableUri() ?: Uri.EMPTY
}
