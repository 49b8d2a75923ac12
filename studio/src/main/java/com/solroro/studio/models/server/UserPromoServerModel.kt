/*
 * Serializable wrapper that carries one Promo value under the key promo.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class UserPromoServerModel(
    val promo: Promo
)
