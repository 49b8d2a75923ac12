package com.solroro.studio.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.style.ReplacementSpan

/**
 * Keeps room in the text for a chip that is drawn over it (the nickname): the covered text is
 * measured with the chip's typeface and size plus its corner and side paddings, and not drawn.
 */
class SpaceSpan(
    private val cornerPx: Int,
    private val startPad: Int,
    private val endPadPx: Int,
    private val typeface: Typeface?,
    private val textSizePx: Float,
) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val measurePaint = Paint(paint).also {
            it.typeface = typeface
            it.textSize = textSizePx
        }
        val textWidth = if (text == null) 0f else measurePaint.measureText(text, start, end)
        return Math.round(textWidth) + cornerPx * 2 + startPad + endPadPx
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {}
}
