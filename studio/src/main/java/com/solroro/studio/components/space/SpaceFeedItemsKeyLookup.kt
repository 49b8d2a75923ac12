/*
 * Supplies lazy list keys by passing each index and its post to the given key function.
 */
package com.solroro.studio.components.space

import com.solroro.studio.models.domain.SpacePostDomainModel

private class SpaceFeedItemsKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<SpacePostDomainModel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
