package com.solroro.studio.utils.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * A helper function to create a [Color] from an [Int]
 */
fun Color(rgb: Int, alpha: Float = 1f) = Color(rgb.toLong()).copy(alpha = alpha)

/**
 * Android Color 로 변환
 */
fun Color.toInt(): Int {
    // Takes each channel from the ARGB int; alpha is the top byte.
    return android.graphics.Color.argb(
        (this.toArgb() shr 24) and 0xFF,
        (this.toArgb() shr 16) and 0xFF,
        (this.toArgb() shr 8) and 0xFF,
        this.toArgb() and 0xFF
    )
}

/**
 * Color 로 변환
 */
fun Int.toColor(): Color {
    // No alpha argument, so the helper above yields an opaque color.
    return Color(this)
}
