/*
 * Runs the color quantization shader, uploading the frame size, nBins, and pjiQ under the name
 * phi_q before each draw; none can change after construction.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R

class ColorQuantization(private val nBins: Int, private val pjiQ: Float) : FilterBase(
    mutableListOf(
        "u_size",
        "nbins",
        "phi_q"
    )
) {

    init {
        setup(R.raw.color_quantization_filter_fragment)
    }

    override fun beforeDraw(width: Int, height: Int) {
        uniform2f("u_size", width.toFloat(), height.toFloat())
        uniform1i("nbins", nBins)
        uniform1f("phi_q", pjiQ)
    }
}
