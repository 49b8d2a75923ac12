/*
 * Wraps st_filter_fragment, using only the u_image and u_flipY uniforms that FilterBase sets.
 */
package com.solroro.studio.utils.filter.gLFilters

import com.solroro.studio.R

class STFilter : FilterBase(null) {
    init {
        setup(R.raw.st_filter_fragment)
    }
}
