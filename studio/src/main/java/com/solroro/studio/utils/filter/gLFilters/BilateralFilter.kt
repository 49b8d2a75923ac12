/*
 * Runs the bilateral fragment shader, feeding it both sigma values, a pass number, the frame size
 * and the etf texture on unit 1.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R

class BilateralFilter(private var etf: Int, private var sigmaD: Float, private var sigmaR: Float, private var pass: Int) : FilterBase(
    mutableListOf(
        "u_etf",
        "sigma_d",
        "sigma_r",
        "pass",
        "imageSize"
    )
) {
    init {
        setup(R.raw.bilateral_filter_fragment)
    }

    override fun beforeDraw(width: Int, height: Int) {
        uniform1f("sigma_d", sigmaD)
        uniform1f("sigma_r", sigmaR)
        uniform1i("pass", pass)
        uniform2f("imageSize", width.toFloat(), height.toFloat())
        // Binds etf on unit 1, because draw uses unit 0 for the input image.
        uploadTextureUniform("u_etf", 1, etf)
    }


}
