/*
 * Wraps an untyped coordinate list; callers must cast each element themselves.
 */
package com.solroro.canvas.Model.DataModels

data class Location(
    val coordinates: List<Any>
)
