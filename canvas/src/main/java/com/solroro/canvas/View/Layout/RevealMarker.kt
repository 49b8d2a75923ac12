/*
 * Reveals the landscape AR view's marker: a gradient-line image is sized, rotated and centred over
 * the window-space segment from the top-left to the bottom-left point view, grows from a tenth of
 * its height while fading in, then fades out over two seconds before zoom may be re-enabled.
 */
package com.solroro.canvas.View.Layout

import android.graphics.PointF
import android.widget.ImageView
import android.widget.RelativeLayout
import com.solroro.canvas.Utils.Extensions.angle
import com.solroro.canvas.Utils.Extensions.getCorrectLocationInWindow
import kotlin.math.absoluteValue

private class RevealMarker(
    private val landscape: ARCameraViewLandscape
) : () -> Unit {
    override fun invoke() {
        val topLeftLocation = IntArray(2)
        landscape.topLeftPoint.getCorrectLocationInWindow(topLeftLocation)

        val bottomLeftLocation = IntArray(2)
        landscape.bottomLeftPoint.getCorrectLocationInWindow(bottomLeftLocation)

        val topLeftX = topLeftLocation[0].toFloat()
        val topLeftY = topLeftLocation[1].toFloat()
        val bottomLeftX = bottomLeftLocation[0].toFloat()
        val bottomLeftY = bottomLeftLocation[1].toFloat()


        val diffX = topLeftX - bottomLeftX
        val diffY = topLeftY - bottomLeftY

        // Height is the segment length: points (100,100) and (130,140) give a height of 50.
        val height: Int = Math.round(
            Math.hypot(
                diffX.toDouble(),
                diffY.toDouble()
            ).toFloat()
        )
        val width: Int = Math.round(height.toFloat() * landscape.ANIMATION_ASPECT_RATIO)

        landscape.gradientLine.layoutParams =
            RelativeLayout.LayoutParams(width, height)


        val topLeftPosition = PointF(topLeftX, topLeftY)
        val bottomLeftPosition = PointF(bottomLeftX, bottomLeftY)

        landscape.gradientLine.pivotX = width / 2f
        landscape.gradientLine.pivotY = height.toFloat() / 2f
        landscape.gradientLine.rotation = topLeftPosition.angle(bottomLeftPosition)
        // Midpoint x less half the width: with a 0.2 ratio the width is 10, so the example gives
        // 115 - 5 = 110.
        landscape.gradientLine.x = topLeftX - (diffX) / 2f - width / 2f
        // Centres vertically when the bottom-left point is lower: 100 - (50 - 40) / 2 = 95, so the
        // view spans 95 to 145 around the midpoint 120.
        landscape.gradientLine.y = topLeftY - (height.toFloat() - (bottomLeftY - topLeftY).absoluteValue) / 2


        landscape.gradientLine.scaleType = ImageView.ScaleType.FIT_XY
        landscape.gradientLine.scaleY = 0.1f

        landscape.marker.animate().alpha(1.0f).setDuration(333)

        landscape.gradientLine.animate()
            .alpha(1.0f)
            .scaleY(1.0f)
            .setDuration(333)
            .withEndAction {
                landscape.gradientLine.animate()
                    .alpha(0f)
                    .setDuration(2000)
                    .withEndAction {
                        // Zoom returns in every mode except SLIDE while the view is not showing.
                        if ((landscape.mode == ARControllerView.ARMode.SLIDE && landscape.isShowing) || landscape.mode != ARControllerView.ARMode.SLIDE) landscape.setZoomEnabled(true)
                    }
            }
    }
}
