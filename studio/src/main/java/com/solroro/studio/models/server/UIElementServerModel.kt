/*
 * Serializable server form of a UI element, with nullable params, that turns itself into the
 * domain model by passing itself to that model's constructor.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.UIElementDomainModel
import kotlinx.serialization.Serializable

@Serializable
class UIElementServerModel(
    var type: String,
    val aspectRatio: Float,
    val params: Params
) {
    fun toModel() = UIElementDomainModel(this)

    @Serializable
    class Params(
        val url: String?,
        val poster: String?,
        val autoSlide: Boolean?,
        val seed: Int?,
    )
}
