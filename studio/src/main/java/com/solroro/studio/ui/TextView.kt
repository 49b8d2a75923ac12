/*
 * Two overloads of the TextView extension on UI draw text with a required TextViewStyle. The
 * Spanned overload passes everything to SpannedText, renaming underlined, bold and italic to its
 * parameter names. The String overload draws with Material Text. It starts from the style's
 * prebuilt composeStyle and applies strikethrough and font padding to copies, so the shared style
 * is never changed.
 */
package com.solroro.studio.ui

import android.net.Uri
import android.text.Spanned
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.solroro.studio.components.SpannedText

/**
 * Spanned 텍스트를 주어진 스타일로 SpannedText에 넘겨 표시한다.
 */
@Composable
fun UI.TextView(
    text: Spanned,
    modifier: Modifier = Modifier,
    style: TextViewStyle,
    color: Color = Color.Black,
    selectable: Boolean = false,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onLinkClick: ((Uri) -> Unit)? = null,
    linkColor: Color = AppColor.accent3,
    underlined: Boolean = false,
    softWrap: Boolean = true,
    bold: Boolean = false,
    italic: Boolean = false
) {
    // Link handling, selection, underline and bold or italic exist only on this Spanned path; the
    // String overload below offers none of them.
    SpannedText(
        spanned = text,
        modifier = modifier,
        style = style,
        color = color,
        selectable = selectable,
        align = align,
        maxLines = if (softWrap) maxLines else 1,
        overflow = overflow,
        onUrlClick = onLinkClick,
        linkColor = linkColor,
        linkBold = bold,
        linkItalic = italic,
        linkUnderline = underlined
    )
}

/**
 * Plain-string variant: it skips SpannedText and adds uppercase, strikethrough and font-padding
 * switches instead.
 */
@Composable
fun UI.TextView(
    text: String,
    modifier: Modifier = Modifier,
    style: TextViewStyle,
    color: Color = Color.Black,
    uppercase: Boolean = false,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    strikethrough: Boolean = false,
    overflow: TextOverflow = TextOverflow.Clip,
    includeFontPadding: Boolean = false
) {
    val baseStyle = if (strikethrough) {
        style.composeStyle.copy(textDecoration = TextDecoration.LineThrough)
    } else {
        style.composeStyle
    }
    // composeStyle already turns font padding off, so only the true case needs a copy; false keeps
    // baseStyle as is.
    val finalStyle = if (includeFontPadding) {
        baseStyle.copy(platformStyle = PlatformTextStyle(includeFontPadding = true))
    } else {
        baseStyle
    }

    // Kotlin's uppercase() is locale-independent, so "istanbul" becomes "ISTANBUL" everywhere;
    // color defaults to black because composeStyle leaves its own color unspecified.
    Text(
        text = if (uppercase) text.uppercase() else text,
        modifier = modifier,
        color = color,
        textAlign = align,
        overflow = overflow,
        maxLines = maxLines,
        style = finalStyle
    )
}
