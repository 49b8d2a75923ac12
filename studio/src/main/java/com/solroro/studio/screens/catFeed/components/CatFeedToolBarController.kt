/*
 * Holds an optional callback, reassignable at any time, for bookmark additions.
 */
package com.solroro.studio.screens.catFeed.components

class CatFeedToolBarController(
    var bookmarkAdded: (() -> Unit)? = null,
)
