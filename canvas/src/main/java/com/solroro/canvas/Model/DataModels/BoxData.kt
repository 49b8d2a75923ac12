/*
 * Box record whose four string fields are all vars, so it can change after creation.
 */
package com.solroro.canvas.Model.DataModels

data class BoxData(
        var id: String,
        var serial: String,
        var kitVersion: String,
        var frame: String
)
