/*
 * Returns null as the content type for every feed index, though the list access still throws for
 * an index outside items.
 */
package com.solroro.studio.components.space

import com.solroro.studio.models.domain.SpacePostDomainModel

private class SpaceFeedItemsTypeLookup(
    private val items: List<SpacePostDomainModel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Feed items have no content type
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
