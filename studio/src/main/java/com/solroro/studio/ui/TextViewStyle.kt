/*
 * Holds a font resource and its size metrics, and builds one Compose TextStyle from them when the
 * instance is created.
 */
package com.solroro.studio.ui

import androidx.annotation.FontRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.TextUnit

data class TextViewStyle(
    @param:FontRes val fontResource: Int,
    val fontSize: TextUnit,
    val letterSpacing: TextUnit = TextUnit.Unspecified,
    val shadow: Shadow? = null,
    val lineHeight: TextUnit = TextUnit.Unspecified,
    val fontStyle: FontStyle? = null
) {
    /**
     * Built once per instance and left out of equals and copy's parameters; copy rebuilds it from
     * the new values. Color stays unspecified so the caller's color wins.
     */
    val composeStyle: TextStyle = TextStyle(
        fontFamily = FontFamily(Font(fontResource)),
        fontSize = fontSize,
        letterSpacing = letterSpacing,
        shadow = shadow,
        lineHeight = lineHeight,
        fontStyle = fontStyle,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        color = Color.Unspecified
    )
}
