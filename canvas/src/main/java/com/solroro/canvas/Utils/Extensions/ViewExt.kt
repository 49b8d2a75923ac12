/*
 * Fills location with window coordinates, then subtracts Utils.getLeftOffset() from the x value.
 */
package com.solroro.canvas.Utils.Extensions

import android.view.View

import com.solroro.canvas.Utils.Utils

fun View.getCorrectLocationInWindow(location: IntArray) {
    getLocationInWindow(location)
    location[0] -= Utils.getLeftOffset()
}
