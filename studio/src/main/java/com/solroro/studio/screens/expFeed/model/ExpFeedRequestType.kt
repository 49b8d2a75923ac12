/*
 * Lists the three kinds of exp feed request.
 */
package com.solroro.studio.screens.expFeed.model

enum class ExpFeedRequestType {
    Id,
    Query,
    Instructor
}
