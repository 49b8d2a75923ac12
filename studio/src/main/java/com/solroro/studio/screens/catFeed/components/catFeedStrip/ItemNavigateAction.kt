/*
 * Binds a navigation callback to one strip item, so a call with no arguments passes on that item's
 * itemToNavigate destination.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

import com.solroro.studio.models.domain.CatFeedItemNavigateModel
import com.solroro.studio.models.domain.StripItemDomainModel

class ItemNavigateAction(
    private val action: (destination: CatFeedItemNavigateModel) -> Unit,
    private val item: StripItemDomainModel
) : () -> Unit {
    override fun invoke() {
        action(item.itemToNavigate)
    }
}
