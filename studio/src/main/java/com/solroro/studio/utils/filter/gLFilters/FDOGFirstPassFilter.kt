/*
 * Runs the first FDOG pass shader with a second texture on unit 1, reading its public parameters
 * again at every draw.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R

class FDOGFirstPassFilter :
    FilterBase(mutableListOf("u_etf", "sigma_e", "sigma_r", "p", "imageSize")) {
    var etf = 0
    /**
     * Both this setter and k's keep sigmaR equal to sigmaE * k, so either can be set first; for
     * example, sigmaE 1.0 and k 1.6 give 1.6.
     */
    var sigmaE = 0f
        set(value) {
            field = value
            sigmaR = value * k
        }
    /**
     * Stays 0 until sigmaE or k is assigned.
     */
    private var sigmaR = 0f
    var k = 0f
        set(value) {
            field = value
            sigmaR = sigmaE * field
        }
    var p = 0f

    init {
        setup(R.raw.fdog_first_pass_filter_fragment)
    }

    override fun beforeDraw(width: Int, height: Int) {
        uniform1f("sigma_e", sigmaE)
        uniform1f("sigma_r", sigmaR)
        uniform1f("p", p)
        uniform2f("imageSize", width.toFloat(), height.toFloat())
        uploadTextureUniform("u_etf", 1, etf)
    }
}
