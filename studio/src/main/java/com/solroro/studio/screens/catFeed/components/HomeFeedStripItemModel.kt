/*
 * Pairs the text shown for a strip entry with its feed id.
 */
package com.solroro.studio.screens.catFeed.components

class HomeFeedStripItemModel constructor(
    val text: String,
    val feedId: String,
)
