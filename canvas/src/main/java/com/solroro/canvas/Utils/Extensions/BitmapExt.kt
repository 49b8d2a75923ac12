/*
 * Cuts, copies and rotates bitmaps. splitBitmap builds its tiles by calling copyBitmapArea for
 * each one. rotateAndCrop rotates into a temporary bitmap, draws it centred on a transparent
 * bitmap of the original size, then recycles the temporary.
 */
package com.solroro.canvas.Utils.Extensions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix

fun Bitmap.splitBitmap(itemWidth: Int, itemHeight: Int, horizontalCount: Int, verticalCount: Int): ArrayList<Bitmap> {
    val ret = ArrayList<Bitmap>()
    for (vn in 0 until verticalCount) {
        for (hn in 0 until horizontalCount) {
            // Tiles come out row by row: with horizontalCount 3, index 4 is hn 1, vn 1, taken at
            // (itemWidth, itemHeight).
            val x = hn * itemWidth
            val y = vn * itemHeight
            ret.add(copyBitmapArea(x, y, itemWidth, itemHeight))
        }
    }
    return ret
}

fun Bitmap.copyBitmapArea(x: Int, y: Int, width: Int, height: Int): Bitmap {
    return Bitmap.createBitmap(this, x, y, width, height)
}

fun Bitmap.rotate(degrees: Float): Bitmap {
    val matrix = Matrix()

    matrix.postRotate(degrees)

    return Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
}

// Rotate Bitmap and crop values out of bounds with empty space
fun Bitmap.rotateAndCrop(degrees: Float): Bitmap {
    // Rotate bitmap
    val matrix = Matrix()
    matrix.postRotate(degrees)
    val bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)

    // These offsets centre the rotated bitmap in the original frame. For example, a 100x50 bitmap
    // turned 90 degrees becomes 50x100, giving x 25 and y -25, so rows overflowing top and bottom
    // are cropped and the side bands stay transparent.
    val x = (width - bitmap.width) / 2f
    val y = (height - bitmap.height) / 2f

    // Create bitmap with empty space
    val resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(resultBitmap)
    canvas.drawBitmap(bitmap, x, y, null)

    if (bitmap !== this) bitmap.recycle()

    return resultBitmap
}
