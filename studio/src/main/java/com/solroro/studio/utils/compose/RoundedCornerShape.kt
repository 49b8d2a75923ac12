/*
 * Builds a shape with one radius for both top corners and another for both bottom corners,
 * defaulting to square.
 */
package com.solroro.studio.utils.compose

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun RoundedCornerShape(
    top: Dp = 0.dp,
    bottom: Dp = 0.dp,
): RoundedCornerShape {
    return RoundedCornerShape(top, top, bottom, bottom)
}
