/*
 * A span that swaps in a given typeface for both measuring and drawing, so line metrics match the
 * font that is rendered.
 */
package com.solroro.studio.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    override fun updateDrawState(ds: TextPaint) = applyCustomTypeFace(ds, typeface)
    override fun updateMeasureState(paint: TextPaint) = applyCustomTypeFace(paint, typeface)

    companion object {
        private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
            paint.typeface = tf
        }
    }
}
