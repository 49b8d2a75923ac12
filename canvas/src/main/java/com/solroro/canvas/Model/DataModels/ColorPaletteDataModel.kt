/*
 * Groups a stage's colors; each Color pairs Lab and rgb values with tube ratios for blending.
 */
package com.solroro.canvas.Model.DataModels

data class ColorPaletteDataModel(
        var colors: List<Color>,
        var stageName : String
) {
    /**
     * Only isScaled and rotation are mutable, defaulting to false and -1f in the constructor.
     */
    data class Color(
            val blends: Int,
            val colorSpace: String,
            val lab: Lab,
            val maxRatio: Int,
            val ratios: List<Ratio>,
            val rgb: String,
            val tubeSet: String,
            var isScaled: Boolean = false,
            var rotation: Float = -1f,
    )

    data class Lab(
            val L: Double,
            val a: Double,
            val b: Double
    )

    data class Ratio(
            val part: Int,
            val tube: String
    )
}
