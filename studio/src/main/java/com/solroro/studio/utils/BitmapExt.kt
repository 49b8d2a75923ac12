/*
 * Bitmap helpers that build a Matrix and pass it to Bitmap.createBitmap, either shrinking wide
 * images or mirroring them about their centre.
 */
package com.solroro.studio.utils

import android.graphics.Bitmap
import android.graphics.Matrix

fun Bitmap.downScale(dstSize: Int): Bitmap {
    if (width <= dstSize) return this

    // Width alone sets the factor, applied to both axes: 2000x1000 at dstSize 500 gives 0.25, so
    // 500x250.
    val scale = dstSize.toFloat() / this.width
    val matrix = Matrix().apply {
        postScale(scale, scale)
    }
    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
}

fun Bitmap.createFlippedBitmap(xFlip: Boolean? = null, yFlip: Boolean? = null): Bitmap =
    Matrix()
        .apply {
            postScale(
                if (xFlip == true) -1f else 1f,
                if (yFlip == true) -1f else 1f,
                width / 2f,
                height / 2f
            )
        }
        .let { matrix ->
            Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        }
