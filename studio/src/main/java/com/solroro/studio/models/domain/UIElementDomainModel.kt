/*
 * Turns a server UI element into a domain model: it normalises the type string, maps it onto
 * UIElementType and fills absent params with defaults. It rewrites the type on the passed-in
 * server model itself.
 */
package com.solroro.studio.models.domain

import android.net.Uri
import com.solroro.studio.models.server.UIElementServerModel
import com.solroro.studio.utils.fromValue
import com.solroro.studio.utils.toNullableUri

/**
 * UI element (server) data as domain model
 * */
class UIElementDomainModel(serverModel: UIElementServerModel) {

    val seed: Int
    val type: UIElementType
    val aspectRatio: Float
    val url: Uri?
    val poster: Uri?
    val autoSlide: Boolean
    /**
     * This is not read from the server. It starts false and is set by callers.
     */
    var allowDismiss = false

    init {
        // map the full card type names onto the plain element values
        if (serverModel.type == "FullCardImage") {
            // Assigning back mutates the caller's server model, leaving "Image", which equals
            // FullCardImage's declared value.
            serverModel.type = "Image"
        }
        if (serverModel.type == "FullCardVideo") {
            serverModel.type = "Video"
        }

        seed = serverModel.params.seed ?: 0
        // An unmatched type string gives Unknown, never null.
        type = UIElementType.fromValue(serverModel.type) ?: UIElementType.Unknown
        aspectRatio = serverModel.aspectRatio
        url = serverModel.params.url?.toNullableUri()
        poster = serverModel.params.poster?.toNullableUri()
        // Comparing with true turns a missing flag into false.
        autoSlide = serverModel.params.autoSlide == true
    }
}
