/*
 * Boxes array with a separate total count; data class equality compares the array by reference,
 * not by contents.
 */
package com.solroro.canvas.Model.DataModels

data class BoxesDataModel(
        val boxes: Array<BoxData>,
        val total: Int
)
