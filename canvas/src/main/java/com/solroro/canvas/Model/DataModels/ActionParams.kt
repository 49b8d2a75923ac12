/*
 * Parameters for an Action; techniques is a mutable ArrayList, so anyone holding this instance
 * sees edits to it.
 */
package com.solroro.canvas.Model.DataModels

data class ActionParams(
        val username: String,
        val userLocation: String,
        val userQuote: String,
        val techniques: ArrayList<Technique>,
        val slideshow: String,
        val productId: String,
        val id: String
)
