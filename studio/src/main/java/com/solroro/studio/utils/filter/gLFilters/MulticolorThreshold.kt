/*
 * Wraps the multicolor threshold shader, uploading the public spotLevels and spotColors arrays as
 * float array uniforms at each draw.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R

class MulticolorThreshold : FilterBase(
    mutableListOf(
        "spotLevels",
        "spotColors"
    )
) {
    /**
     * Both start empty, and each upload's count is taken from the current array length.
     */
    var spotLevels: FloatArray = floatArrayOf()
    var spotColors: FloatArray = floatArrayOf()

    init {
        setup(R.raw.multicolor_threshold_filter_fragment)
    }


    override fun beforeDraw(width: Int, height: Int) {
        uniform1fv("spotLevels", spotLevels)
        uniform1fv("spotColors", spotColors)
    }
}
