/*
 * A text span that swaps the paint's typeface for a given one during both drawing and measuring.
 * Styles that the old typeface had but the new one lacks are faked: bold with fake-bold text, and
 * italic with a horizontal skew.
 */
package com.solroro.canvas.Utils.Common

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(private val mNewType: Typeface) : TypefaceSpan("") {

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, mNewType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, mNewType)
    }

    private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        val fakeStyle = oldStyle and tf.style.inv()

        if ((fakeStyle and Typeface.BOLD) != 0) {
            paint.isFakeBoldText = true
        }

        if ((fakeStyle and Typeface.ITALIC) != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = tf
    }
}
