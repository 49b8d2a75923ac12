/*
 * Mutable event summary; unlike Event, feed may be null and project appears.
 */
package com.solroro.canvas.Model.DataModels

data class EventData (

    var id: String,
    var name: String,
    var enabled: Boolean,
    var unlockCode: String,
    var date: String,
    var project: String,
    var feed: String?
)
