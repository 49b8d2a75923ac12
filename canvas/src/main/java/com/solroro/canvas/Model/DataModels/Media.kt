/*
 * Pairs a mutable duration string with a fixed thumbnail string.
 */
package com.solroro.canvas.Model.DataModels

data class Media(
    var duration: String,
    val thumbnail: String
)
