/*
 * Supplies the four corner radii of a shape, resolved against the current DrawScope so they can
 * depend on drawn size and density. All and Top each turn one cornerRadius() into four corners.
 * All uses it for every corner, and Top uses it for the top two corners while the bottom ones stay
 * square.
 */
package com.solroro.studio.utils.compose

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

sealed interface CornerRadiusValues {
    fun topLeft(drawScope: DrawScope): CornerRadius
    fun topRight(drawScope: DrawScope): CornerRadius
    fun bottomLeft(drawScope: DrawScope): CornerRadius
    fun bottomRight(drawScope: DrawScope): CornerRadius

    sealed interface All : CornerRadiusValues {
        override fun topLeft(drawScope: DrawScope): CornerRadius = drawScope.cornerRadius()
        override fun topRight(drawScope: DrawScope): CornerRadius = drawScope.cornerRadius()
        override fun bottomLeft(drawScope: DrawScope): CornerRadius = drawScope.cornerRadius()
        override fun bottomRight(drawScope: DrawScope): CornerRadius = drawScope.cornerRadius()
        fun DrawScope.cornerRadius(): CornerRadius
    }

    class AllPercent(val percent: Int) : All {
        override fun DrawScope.cornerRadius(): CornerRadius {
            // The radius is a percentage of the shorter side. For example, 50 on a 200x100 size
            // gives 50px, which rounds both short ends fully.
            val x = percent * size.minDimension / 100f
            return CornerRadius(x)
        }
    }

    sealed interface Top : CornerRadiusValues {
        override fun topLeft(drawScope: DrawScope): CornerRadius = drawScope.cornerRadius()
        override fun topRight(drawScope: DrawScope): CornerRadius = drawScope.cornerRadius()
        override fun bottomLeft(drawScope: DrawScope): CornerRadius = CornerRadius(0f)
        override fun bottomRight(drawScope: DrawScope): CornerRadius = CornerRadius(0f)

        fun DrawScope.cornerRadius(): CornerRadius
    }

    class TopDp(val value: Dp): Top {
        override fun DrawScope.cornerRadius(): CornerRadius {
            // This uses the DrawScope's own density, not UISvc.
            val x = value.toPx()
            return CornerRadius(x)
        }
    }
}
