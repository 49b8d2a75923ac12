/*
 * Action record whose thumbnails list, unlike its other fields, is a var and can be replaced after
 * construction.
 */
package com.solroro.canvas.Model.DataModels

data class Action(
        val actionButton: String,
        val params: ActionParams,
        val secondaryTitle: String,
        var thumbnails: List<Thumbnail>,
        val title: String,
        val type: String
)
