/*
 * Holds a picker's color space, blend and ratio limits, and its BlendSlide list.
 */
package com.solroro.canvas.Model.DataModels

data class ColorPicker(
        val colorSpace: String,
        val extraInstructionsKey: String,
        val maxBlends: Int,
        val maxRatio: Int,
        val slides: List<BlendSlide>
)
