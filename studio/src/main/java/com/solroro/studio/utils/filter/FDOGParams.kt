/*
 * Holds mutable, serializable filter settings with a default for every field; spotColors is marked
 * transient, so it is not serialized and takes its default value when decoded.
 */
package com.solroro.studio.utils.filter

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class FDOGParams(
    var blackness: Float = 0f,
    var contours: Float = 1.6f,
    var lineWidth: Float = 0.8f,
    var details: Float = 100f,
    var despeckle: Int = 4,
    var blur: Boolean = true,
    var multicolor: Boolean = true,
    var spotLevels: FloatArray = floatArrayOf(0f, 0f, 0f),
    @Transient var spotColors: IntArray = intArrayOf(
        217, 217, 217, 0, 0, 0, 0, 0, 0
    )
)
