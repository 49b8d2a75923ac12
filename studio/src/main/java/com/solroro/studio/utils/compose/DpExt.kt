/*
 * Converts between Dp and pixels through UISvc and computes aspect ratios.
 */
package com.solroro.studio.utils.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import com.solroro.studio.services.UISvc
import com.solroro.studio.utils.toDp
import kotlin.math.roundToInt

/**
 * Dp -> Px (Number)
 */
fun Dp.toPx(): Float {
    return UISvc.dpToPx(this)
}

fun Dp.toIntPx(): Int {
    // Rounds to the nearest pixel, so 2.5px becomes 3.
    return UISvc.dpToPx(this).roundToInt()
}

fun Offset.toDpOffset(): DpOffset {
    return DpOffset(x.toDp(), y.toDp())
}

fun Size.toDpSize(): DpSize {
    return DpSize(width.toDp(), height.toDp())
}

/**
 * DpSize의 비율을 반환합니다.
 * @return DpSize의 가로 길이 대 세로 길이 비율
 */
fun DpSize.aspectRatio(): Float {
    // Width divided by height, so a zero height yields Infinity or NaN.
    return this.width.value / this.height.value
}

fun Dp.roundDp(): Dp {
    // Drops fractional Dp, so 12.6.dp becomes 13.dp.
    return Dp(this.value.roundToInt().toFloat())
}

fun Size.aspectRatio(): Float = width / height
