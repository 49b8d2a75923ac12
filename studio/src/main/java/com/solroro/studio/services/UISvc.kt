/*
 * Keeps one Density in a process-wide object and converts between dp, sp, pixels and plain numbers
 * with it.
 */
package com.solroro.studio.services

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Unit conversions outside composition, with the screen density given once at app start.
 */
object UISvc {
    /**
     * Until init runs, density 1 applies, so 24 dp converts to 24 px.
     */
    private var density = Density(1f)

    /**
     * Each call replaces the stored density, and later conversions use the newest one.
     */
    fun init(density: Density) {
        this.density = density
    }

    fun dpToPx(dp: Dp): Float = with(density) { dp.toPx() }
    fun intToDp(value: Int): Dp = with(density) { value.toDp() }
    fun floatToDp(value: Float): Dp = with(density) { value.toDp() }
    fun floatToSp(value: Float): TextUnit = with(density) { value.toSp() }
    fun textUnitToPx(value: TextUnit): Float = with(density) { value.toPx() }
}
