/*
 * Lists the places from which an experience page can be opened.
 */
package com.solroro.studio.screens.expPage.model

enum class ExpPageSource {
    ExpFeed,CatFeed,BrowseExperience,BrowseGallery,Spaces,PushNotification,Bookmarks,Menu,DeepLink,FeaturedCard,
    History,
    TimelapsesList
}
