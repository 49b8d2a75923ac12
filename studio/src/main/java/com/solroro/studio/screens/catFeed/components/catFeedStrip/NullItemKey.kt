/*
 * Key function that ignores its argument and always returns null.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
