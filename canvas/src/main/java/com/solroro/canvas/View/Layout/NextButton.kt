/*
 * A horizontal, clickable and focusable button built in code: a bold text label followed by a
 * mirrored triangle arrow. Text size, margin and padding are scaled through the minWidthScaled
 * helpers. The shorter constructors delegate to the three-argument one, so init runs exactly once,
 * and the setters forward to the label.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.graphics.Color
import android.text.Spanned
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Extensions.minWidthScaled
import com.solroro.canvas.Utils.Utils

class NextButton : LinearLayout {
    lateinit var nextText : TextView
    /**
     * White unless the first attribute of the NextButton styleable supplies a color.
     */
    var defaultTextColor = Color.WHITE

    constructor(context: Context): this(context, null)

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        isClickable = true
        isFocusable = true
        orientation = HORIZONTAL

        // Attributes are read with no default style. The array is recycled in finally, so it is
        // returned even if getColor throws.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.NextButton, 0, 0)
        try {
            defaultTextColor = array.getColor(0, Color.WHITE)
        } finally {
            array.recycle()
        }

        nextText = TextView(context)
        nextText.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        nextText.setTextColor(defaultTextColor)
        // Size is given in raw pixels, so the scaled value is used as is, not treated as sp.
        nextText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.calculateMinWidthScaledValue(41.6f))
        val typeface = ResourcesCompat.getFont(context, R.font.font_lato_bold)
        nextText.typeface = typeface

        val arrowImage = ImageView(context)
        arrowImage.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
            marginEnd = Utils.calculateMinWidthScaledValue(18)
        }
        arrowImage.adjustViewBounds = true
        // The scaleX of -1 mirrors the back triangle horizontally so it points the opposite way.
        arrowImage.scaleX = -1f
        arrowImage.setImageResource(R.drawable.back_triangle_pink)
        // The same scaled padding is applied on all four sides, shrinking the drawable inside its
        // full-height bounds.
        val padding = 10.minWidthScaled()
        arrowImage.setPadding(padding, padding, padding, padding)

        // Add order puts the label before the arrow in the horizontal row.
        addView(nextText)
        addView(arrowImage)
    }

    /**
     * Changes only the label; defaultTextColor keeps the value read from attributes.
     */
    fun setTextColor(color : Int) {
        nextText.setTextColor(color)
    }

    fun setText(text: Spanned) {
        nextText.text = text
    }

    fun setText(text: String) {
        nextText.text = text
    }
}
