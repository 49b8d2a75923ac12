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
    val foreground1 = Color(0xFFFFFFFF)
    val background1 = Color(0xFF303030)
    val background2 = Color(0xFF26034D)
    val contrastForeground1 = Color(0xFF2A2D34)
    val background3 = Color(0xFF000000)
    val background4 = Color(0xFF0C0D11)
    val background5 = Color(0xFF313241)
    val background6 = Color(0xFF535353)
    val background7 = Color(0xFF302E32)
    val background8 = Color(0xFF3E3843)
    val background9 = Color(0xFF459C2E)
    val backgroundMain = Color(0xFF151515)
    val midtone1 = Color(0xFFD9D9D9)
    val midtone2 = Color(0xFF8B8B8B)
    val midtone3 = Color(0xFFACACAC)
    val midtone4 = Color(0xFF4B484A)
    val midtone5 = Color(0xFFB7B7B7)
    val accent1 = Color(0xFFBBFFA6)
    val accent2 = Color(0xFFFFBB63)
    val accent3 = Color(0xFF95A7FF)
    val accent4 = Color(0xFFEF476F)
    val accent5 = Color(0xFFECECEC)
    val accent6 = Color(0xFF2B2A34)
    val accent7 = Color(0xFF10CD9D)
    val accent8 = Color(0xFFDAE0FE)
    val accent9 = Color(0xFFFEE4C5)
    val accent10 = Color(0xFFCCEBE2)
    val accent11 = Color(0xFF0ABC8F)
    val accent12 = Color(0xFFFFC684)
    val playerOverlay = Color(0xFF000000)
    val controlBgSelectedBg = Color(0xFF4E4E4E)
    /**
     * These two use the two-argument helper, with the numbers passed exactly as written.
     */
    val shadowColor = Color(0,0.16f)
    val blackOverlayColor = Color(0,0.7f)
    /**
     * The fully qualified name selects the utils helper. The literal has only six hex digits, so
     * it is an Int with no separate alpha byte.
     */
    val filterDialogBoxBackground = com.solroro.studio.utils.compose.Color(0x28222D)
}
