/*
 * Builds a play button in code: a half-transparent grey circle with a triangle icon centred on it,
 * and the whole view starting at alpha 0. show grows the circle from a tenth of its size to full
 * size while fading the view in. hide only fades the view out, so show resets the circle's scale
 * each time it runs.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.solroro.canvas.R
import com.solroro.canvas.Utils.Utils

import kotlin.math.roundToInt

class PlayButtonView : FrameLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        init()
    }

    lateinit var bgView : View
    lateinit var triangleView : ImageView

    val DURATION = 300L

    fun init() {
        val bgViewSize = Utils.calculateMinWidthScaledValue(200)

        bgView = View(context)
        bgView.layoutParams = LayoutParams(bgViewSize, bgViewSize)
        bgView.background = ContextCompat.getDrawable(context, R.drawable.bg_circle_gray)
        bgView.alpha = 0.5f
        addView(bgView)

        // The triangle is 70% of the circle and is shifted toward the end by a tenth of its own
        // size. For example, a 200 px circle gives a 140 px triangle with a 14 px start margin.
        val triangleSize = (bgViewSize * 0.7f).roundToInt()
        triangleView = ImageView(context)
        triangleView.layoutParams = LayoutParams(triangleSize, triangleSize)
        (triangleView.layoutParams as LayoutParams).gravity = Gravity.CENTER
        (triangleView.layoutParams as LayoutParams).marginStart = (triangleSize * 0.1f).roundToInt()
        triangleView.adjustViewBounds = true
        triangleView.setImageResource(R.drawable.triangle)
        addView(triangleView)

        alpha = 0f
    }

    fun show() {
        bgView.scaleX = 0.1f
        bgView.scaleY = 0.1f

        bgView.animate().scaleX(1f).scaleY(1f).setDuration(DURATION)
        animate().alpha(1f).setDuration(DURATION)
    }

    fun hide() {
        animate().alpha(0f).setDuration(DURATION)
    }
}
