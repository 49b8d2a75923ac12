/*
 * Wraps the grayscale shader and sends redOnly as 1 or 0 through glUniform1i at every draw.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R

/**
 * 흑백필터
 */
class GrayscaleFilter(val redOnly: Boolean = false) : FilterBase(mutableListOf("u_red_only")) {

    init {
        setup(R.raw.grayscale_filter_fragment)
    }


    override fun beforeDraw(width: Int, height: Int) {
        uniform1i("u_red_only", if (redOnly) 1 else 0)
    }
}
