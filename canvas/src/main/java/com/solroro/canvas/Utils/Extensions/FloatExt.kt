/*
 * Passes the receiver to Utils.calculateMinWidthScaledValue and returns its result.
 */
package com.solroro.canvas.Utils.Extensions

import com.solroro.canvas.Utils.Utils

fun Float.minWidthScaled(): Float {
    return Utils.calculateMinWidthScaledValue(this)
}
