/*
 * Immutable record of an owner's avatar, email, id and name, all non-null strings.
 */
package com.solroro.canvas.Model.DataModels

data class Owner (
    val avatar: String,
    val email: String,
    val id: String,
    val name: String
)
