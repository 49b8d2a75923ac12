/*
 * Wraps a no-argument callback in a named class that forwards each call.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

class ForwardClickAction(
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        action()
    }
}
