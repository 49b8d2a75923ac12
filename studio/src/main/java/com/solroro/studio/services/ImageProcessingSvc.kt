package com.solroro.studio.services

import android.content.Context
import android.graphics.Bitmap

/*
 * The subject is not told apart from the background here: that needs a segmentation model, which
 * runs only on a device. blurBackgroundStrong blurs the whole image strongly instead, so the photo
 * editor can offer its background option.
 */
class ImageProcessingSvc(val context: Context) {
    /** A strong blur of [bitmap]: three box-blur passes (close to a Gaussian) with a radius of 1/30 of its larger side. */
    fun blurBackgroundStrong(bitmap: Bitmap): Bitmap? {
        val w = bitmap.width
        val h = bitmap.height
        if (w == 0 || h == 0) return null
        val radius = maxOf(1, maxOf(w, h) / 30)
        val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        repeat(3) {
            boxBlur(pixels, w, h, radius, horizontal = true)
            boxBlur(pixels, w, h, radius, horizontal = false)
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
    }

    /** One box-blur pass along each row (or column): each channel becomes the mean of the 2r+1 pixels around, edges clamped. */
    private fun boxBlur(pixels: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val length = if (horizontal) w else h
        val line = IntArray(length)
        for (l in 0 until lines) {
            val at = { i: Int -> if (horizontal) l * w + i else i * w + l }
            for (i in 0 until length) line[i] = pixels[at(i)]
            val sum = IntArray(4)
            for (k in -r..r) line[k.coerceIn(0, length - 1)].let { p -> for (c in 0..3) sum[c] += (p shr (c * 8)) and 0xFF }
            for (i in 0 until length) {
                var p = 0
                for (c in 0..3) p = p or ((sum[c] / (2 * r + 1)) shl (c * 8))
                pixels[at(i)] = p
                val out = line[(i - r).coerceIn(0, length - 1)]
                val into = line[(i + r + 1).coerceIn(0, length - 1)]
                for (c in 0..3) sum[c] += ((into shr (c * 8)) and 0xFF) - ((out shr (c * 8)) and 0xFF)
            }
        }
    }
}
