/*
 * Makes position 0 a header filling all spanCount columns, e.g. 3 of 3, while every other item
 * takes one span.
 */
package com.solroro.canvas.View.Fragment

import androidx.recyclerview.widget.GridLayoutManager

// HeaderSpanSizeLookup: GridLayoutManager span sizing helper, the first item spans the whole row
class HeaderSpanSizeLookup(private val spanCount: Int) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return if (position == 0) spanCount else 1
    }
}
