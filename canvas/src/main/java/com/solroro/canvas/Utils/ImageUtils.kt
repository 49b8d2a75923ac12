/*
 * Builds an android.graphics.Matrix that maps a source image into a destination frame. It
 * optionally rotates about the source centre, then scales each axis (uniformly to cover, or
 * exactly to stretch), and finally moves the centre to the destination centre. Rotations that are
 * not multiples of 90 are logged but still applied.
 */
package com.solroro.canvas.Utils

import android.graphics.Matrix
import android.util.Log

object ImageUtils {
    private val TAG = "ImgUtils"
    fun getTransformationMatrix(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        applyRotation: Int,
        maintainAspectRatio: Boolean
    ): Matrix {
        val matrix = Matrix()

        // Apply rotation
        if (applyRotation != 0) {
            if (applyRotation % 90 != 0) {
                Log.w(TAG, "Rotation of $applyRotation % 90 != 0")
            }

            // Translate so center of image is at origin.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f)

            // Rotate around origin.
            matrix.postRotate(applyRotation.toFloat())
        }

        // Account for the already applied rotation, if any, and then determine how
        // much scaling is needed for each axis.
        val transpose = (Math.abs(applyRotation) + 90) % 180 == 0

        // transpose is true for ±90 and ±270 degrees. For example, a 640x480 source rotated 90
        // gives inWidth 480 and inHeight 640, so a 480x640 destination needs no scaling; 0 and 180
        // keep the original order.
        val inWidth = if (transpose) srcHeight else srcWidth
        val inHeight = if (transpose) srcWidth else srcHeight

        // Apply scaling if necessary.
        if (inWidth != dstWidth || inHeight != dstHeight) {
            val scaleFactorX = dstWidth / inWidth.toFloat()
            val scaleFactorY = dstHeight / inHeight.toFloat()

            if (maintainAspectRatio) {
                // Scale by maximum factor so that dst is filled completely while
                // maintaining the aspect ratio. Some image may fall off the edge.
                val scaleFactor = Math.max(scaleFactorX, scaleFactorY)
                // Example: fitting 100x50 into 200x200 gives factors 2 and 4; 4 wins, so the
                // result is 400x200 and the width overflows the destination.
                matrix.postScale(scaleFactor, scaleFactor)
            } else {
                // Scale exactly to fill dst from src.
                matrix.postScale(scaleFactorX, scaleFactorY)
            }
        }

        // Without rotation no centring translate is applied, so the scaled output stays anchored
        // at the top-left origin.
        if (applyRotation != 0) {
            // Translate back from origin centered reference to destination frame.
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f)
        }
        return matrix
    }
}
