/*
 * Enumerates the three feed kinds used in CatFeedNavParams and its cache key.
 */
package com.solroro.studio.screens.catFeed.model

enum class FeedType {
    Home, Categories, Regular
}
