/*
 * Decodes a gift order response and converts it by handing the whole server model to
 * GiftOrderDomainModel.
 */
package com.solroro.studio.models.server

import com.solroro.studio.models.domain.GiftOrderDomainModel
import kotlinx.serialization.Serializable

// JSON: { "order": { "id": "..." } }

@Serializable
class GiftOrderServerModel(
    val order: Order
) {
    fun toModel(): GiftOrderDomainModel {
        return GiftOrderDomainModel(this)
    }

    /**
     * The id is non-null and has no default, so decoding fails when the nested order lacks it.
     */
    @Serializable
    class Order(
        val id: String
    )
}
