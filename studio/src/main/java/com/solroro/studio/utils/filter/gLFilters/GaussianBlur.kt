/*
 * Runs one Gaussian blur pass; deltaX and deltaY are sent unchanged as u_px and are not scaled by
 * the draw size.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R
import kotlin.math.sqrt

class GaussianBlur(private var sigma: Float, private var deltaX: Float, private var deltaY: Float) : FilterBase(
    mutableListOf("u_px", "sigma", "norm")
) {
    /**
     * Computed once: sigma 1 gives 1/sqrt(2π) ≈ 0.3989, and sigma 0 gives Infinity.
     */
    private var norm = (1 / (sqrt(2 * Math.PI) * sigma)).toFloat()

    init {
        setup(R.raw.gaussian_blur_filter_fragment)
    }

    override fun beforeDraw(width: Int, height: Int) {
        uniform2f("u_px", deltaX, deltaY)
        uniform1f("sigma", sigma)
        uniform1f("norm", norm)
    }
}
