/*
 * Serializable model holding a single code string, which may be null.
 */
package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

@Serializable
class Promo(
    val code: String?
)
