/*
 * Typed feed Id string that can derive one Id for each page.
 */
package com.solroro.studio.models.id

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class CatFeedId(override val rawValue: String) : Id {
    /**
     * Null page returns this; page 2 on "a" gives "a_2".
     */
    fun getPagedId(page: Int?): CatFeedId =
        page?.let {
            CatFeedId("${rawValue}_$it")
        } ?: this
}
