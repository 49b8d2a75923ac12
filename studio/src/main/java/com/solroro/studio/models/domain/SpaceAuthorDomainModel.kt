/*
 * Holds a space author's avatar, user name and instructor flag, and serves as a cache entry keyed
 * by its id.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.id.SpaceAuthorId
import com.solroro.studio.models.server.SpaceAuthorResponseServerModel
import com.solroro.studio.services.Cacheable
import com.solroro.studio.utils.toNullableUri

class SpaceAuthorDomainModel(serverModel: SpaceAuthorResponseServerModel): Cacheable<SpaceAuthorId> {
    val avatar = serverModel.author.avatar?.toNullableUri() ?: Uri.EMPTY
    val userName = serverModel.author.username
    val isInstructor = serverModel.author.instructor

    /**
     * Not read from the server model, so callers must assign it, and cacheId returns whatever id
     * holds when it is read.
     */
    var id = SpaceAuthorId("")

    override val cacheId: SpaceAuthorId
        get() = id
}
