/*
 * Immutable feed pairing a title with its ordered list of actions.
 */
package com.solroro.canvas.Model.DataModels

data class Feed(
    val actions: List<Action>,
    val title: String
)
