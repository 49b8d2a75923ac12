/*
 * Wraps etf_filter_fragment, using only the u_image and u_flipY uniforms that FilterBase sets.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R

class ETF : FilterBase(null) {
    init {
        setup(R.raw.etf_filter_fragment)
    }
}
