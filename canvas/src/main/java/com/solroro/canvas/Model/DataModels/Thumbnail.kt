/*
 * Immutable record of one thumbnail image URL of a stage action.
 */
package com.solroro.canvas.Model.DataModels

data class Thumbnail(
    val url: String
)
