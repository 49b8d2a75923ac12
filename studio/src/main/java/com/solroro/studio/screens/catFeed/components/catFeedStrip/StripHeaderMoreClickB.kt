/*
 * Runs the wrapped onMoreClick callback once each time it is invoked.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

class StripHeaderMoreClickB(
    private val onMoreClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onMoreClick()
    }
}
