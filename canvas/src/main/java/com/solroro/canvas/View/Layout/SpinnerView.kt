/*
 * Shows a centred loading animation. init creates a square SimpleDraweeView, sizes it from the
 * smaller screen dimension and centres it in this layout. It then attaches a Fresco controller
 * that plays the bundled spinner.webp asset with animations auto-playing.
 */
package com.solroro.canvas.View.Layout

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.RelativeLayout

import com.solroro.canvas.Utils.Utils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

import kotlin.math.roundToInt

class SpinnerView : RelativeLayout {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    fun init() {
        val controller = SimpleDraweeView(context)

        val dimen = Math.min(Utils.getScreenWidth(), Utils.getScreenHeight())
        // The side is 0.259 of the smaller screen dimension, rounded: a 1080 by 1920 screen gives
        // 1080 * 0.259 = 279.72, so the spinner is 280 pixels square.
        val imageFrameSize = (dimen * 0.259f).roundToInt()
        val params = LayoutParams(imageFrameSize, imageFrameSize)
        params.addRule(CENTER_IN_PARENT)
        controller.layoutParams = params

        addView(controller)

        val uri = Uri.parse("asset:///spinner.webp")
        val draweeController = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .build()
        // The controller is attached after addView; with auto-play on, the animation starts once
        // the image has loaded.
        controller.controller = draweeController
    }
}
