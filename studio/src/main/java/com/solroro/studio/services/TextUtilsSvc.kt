/*
 * Measures the rendered width of a string in a given style by configuring an anti-aliased
 * TextPaint with the style's font size and font resource.
 */
package com.solroro.studio.services

import android.content.Context
import android.graphics.Paint
import android.text.TextPaint
import androidx.core.content.res.ResourcesCompat
import com.solroro.studio.ui.TextViewStyle
import com.solroro.studio.utils.compose.toPx

class TextUtilsSvc(val context: Context)
{
    fun calculateTextWidth(text: String, textStyle: TextViewStyle): Float {
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        // Colour has no effect on measureText; only the size and the typeface change the width.
        textPaint.color    = android.graphics.Color.BLACK
        textPaint.textSize = textStyle.fontSize.toPx()
        textPaint.typeface = ResourcesCompat.getFont(this.context, textStyle.fontResource)
        return textPaint.measureText(text)
    }
}
