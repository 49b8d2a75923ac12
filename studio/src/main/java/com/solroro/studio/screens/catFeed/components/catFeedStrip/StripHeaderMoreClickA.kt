/*
 * Forwards each call, unchanged, to the wrapped onMoreClick callback.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

class StripHeaderMoreClickA(
    private val onMoreClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onMoreClick()
    }
}
