/*
 * Wraps a gift order response, keeping only the nested order's id.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.server.GiftOrderServerModel

class GiftOrderDomainModel(serverModel: GiftOrderServerModel) {
    val id = serverModel.order.id
}
