/*
 * Wraps rgb_2_lab_filter_fragment, using only the u_image and u_flipY uniforms that FilterBase
 * sets.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R

class RGB2LAB : FilterBase(null) {
    init {
        setup(R.raw.rgb_2_lab_filter_fragment)
    }
}
