/*
 * Holds the app's colour palette as named constants in a singleton. Screens refer to these by name
 * rather than by literal values. The last three entries come from a helper in the utils package
 * rather than from ARGB hex literals.
 */
package com.solroro.studio.ui

import androidx.compose.ui.graphics.Color

import com.solroro.studio.utils.compose.Color

object AppColor {
    /**
     * Hex literals use 0xAARRGGBB order, and a leading FF makes the colour fully opaque.
     */
    val Foreground1 = Color(0xFFFFFFFF)
    val Background1 = Color(0xFF303030)
    val Background2 = Color(0xFF26034D)
    val ContrastForeground1 = Color(0xFF2A2D34)
    val Background3 = Color(0xFF000000)
    val Background4 = Color(0xFF0C0D11)
    val Background5 = Color(0xFF313241)
    val Background6 = Color(0xFF535353)
    val Background7 = Color(0xFF302E32)
    val Background8 = Color(0xFF3E3843)
    val Background9 = Color(0xFF459C2E)
    val BackgroundMain = Color(0xFF151515)
    val Midtone1 = Color(0xFFD9D9D9)
    val Midtone2 = Color(0xFF8B8B8B)
    val Midtone3 = Color(0xFFACACAC)
    val Midtone4 = Color(0xFF4B484A)
    val Midtone5 = Color(0xFFB7B7B7)
    val Accent1 = Color(0xFFBBFFA6)
    val Accent2 = Color(0xFFFFBB63)
    val Accent3 = Color(0xFF95A7FF)
    val Accent4 = Color(0xFFEF476F)
    val Accent5 = Color(0xFFECECEC)
    val Accent6 = Color(0xFF2B2A34)
    val Accent7 = Color(0xFF10CD9D)
    val Accent8 = Color(0xFFDAE0FE)
    val Accent9 = Color(0xFFFEE4C5)
    val Accent10 = Color(0xFFCCEBE2)
    val Accent11 = Color(0xFF0ABC8F)
    val Accent12 = Color(0xFFFFC684)
    /**
     * These two use the two-argument helper, with the numbers passed exactly as written.
     */
    val ShadowColor = Color(0,0.16f)
    val BlackOverlayColor = Color(0,0.7f)
    /**
     * The fully qualified name selects the utils helper. The literal has only six hex digits, so
     * it is an Int with no separate alpha byte.
     */
    val filterDialogBoxBackground = com.solroro.studio.utils.compose.Color(0x28222D)
}
