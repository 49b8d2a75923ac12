/*
 * Runs the second FDOG pass shader; sigmaM and phi are fixed at construction, while epsilon and
 * etf stay public and are read at each draw.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R

class FDOGSecondPassFilter(private var sigmaM: Float, private var phi: Float, var epsilon: Float = 0f, var etf: Int = 0) : FilterBase(
    mutableListOf("u_etf", "sigma_m", "phi", "epsilon", "imageSize")
) {
    init {
        setup(R.raw.fdog_second_pass_filter_fragment)
    }
    override fun beforeDraw(width: Int, height: Int) {
        uniform1f("sigma_m", sigmaM)
        uniform1f("phi", phi)
        uniform1f("epsilon", epsilon)
        uniform2f("imageSize", width.toFloat(), height.toFloat())
        // etf goes to unit 1, leaving unit 0 for the input image.
        uploadTextureUniform("u_etf", 1, etf)
    }
}
