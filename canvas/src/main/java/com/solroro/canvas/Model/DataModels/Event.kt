/*
 * Immutable event record with nested address, contact, location and owner values; equality
 * compares every field.
 */
package com.solroro.canvas.Model.DataModels

/**
 * Omitting feed leaves it empty; product must then be passed by name.
 */
data class Event(

    val address: com.solroro.canvas.Model.DataModels.Address,

    val contact: com.solroro.canvas.Model.DataModels.Contact,

    val date: String,

    val description: String,

    val enabled: Boolean,

    val id: String,

    val location: com.solroro.canvas.Model.DataModels.Location,

    val name: String,

    val owner: com.solroro.canvas.Model.DataModels.Owner,

    val type: String,

    val loginRequired: Boolean,

    val unlockCode: String,

    val feed: String = "",

    val product: String
) {
}
