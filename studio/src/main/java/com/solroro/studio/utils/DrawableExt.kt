/*
 * Width-to-height ratio of a drawable's intrinsic size, throwing IllegalStateException when either
 * is not positive, such as -1 for drawables without an intrinsic size; 200x100 gives 2.0.
 */
package com.solroro.studio.utils

import android.graphics.drawable.Drawable

fun Drawable.aspectRatio(): Float =
    when {
        intrinsicWidth > 0 -> { intrinsicWidth }
        else -> { throw IllegalStateException("Invalid intrinsicWidth $intrinsicWidth") }
    }.let { width ->
        when {
            intrinsicHeight > 0 -> { intrinsicHeight }
            else -> { throw IllegalStateException("Invalid intrinsicHeight $intrinsicHeight")  }
        }.let { height -> width.toFloat() / height }
    }
