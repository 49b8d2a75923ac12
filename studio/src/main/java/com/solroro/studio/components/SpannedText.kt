/*
 * Renders a Spanned inside a platform TextView hosted in Compose through AndroidView, styled from
 * a TextViewStyle and a set of link options. The factory sets up the view once, and update sets
 * every property again on each recomposition before calling setTextViewHTML. setTextViewHTML
 * copies the text and passes each URLSpan to makeLinkClickable, which swaps it for a ClickableSpan
 * plus colour, style and optional icon spans. setTextViewHTML also sets its own movement method
 * and turns off long clicks, so the selectable handling must run after it.
 */
package com.solroro.studio.components

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat

import com.solroro.studio.R
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.TextViewStyle
import com.solroro.studio.utils.ClickableMovementMethod
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.compose.toInt
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.compose.toTextAlignment

@Composable
fun SpannedText(
    spanned: Spanned,
    modifier: Modifier = Modifier,
    style: TextViewStyle,
    color: Color = Color.Black,
    allCaps: Boolean = false,
    selectable: Boolean = false,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    onUrlClick: ((Uri) -> Unit)? = null,
    linkColor: Color = AppColor.accent3,
    linkBold: Boolean = false,
    linkItalic: Boolean = false,
    linkUnderline: Boolean = true,
    externalLinkIcon: Boolean = false,
    includeFontPadding: Boolean = true
) {

    val context = LocalContext.current

    // Resolved on every recomposition; the `?.let` calls below keep the view's current typeface if
    // this is null.
    val fontResource = ResourcesCompat.getFont(context, style.fontResource)

    AndroidView(
        modifier = modifier,
        factory = { context ->
            TextView(context).apply {

                setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize.value)

                // Line height is applied as extra spacing on top of the font size
                if (style.lineHeight.isSp) {
                    // The multiplier stays 1f and the extra is in pixels. For example, a 20sp line
                    // height on 14sp text adds 6sp worth of pixels, and a line height below the
                    // font size gives a negative extra that tightens lines.
                    setLineSpacing(style.lineHeight.toPx() - style.fontSize.toPx(), 1f)
                }

                // An unspecified TextUnit has a NaN value, so the default spacing is kept.
                if (!style.letterSpacing.value.isNaN()) {
                    // TextView letter spacing is measured in ems, so sp is divided by the font
                    // size: 1.4sp on 14sp text gives 0.1.
                    letterSpacing = style.letterSpacing.value / style.fontSize.value
                }

                if (overflow == TextOverflow.Ellipsis) {
                    ellipsize = TextUtils.TruncateAt.END
                }

                this.includeFontPadding = includeFontPadding

                textAlignment = align.toTextAlignment()

                setTextColor(color.toInt())

                this.maxLines = maxLines

                fontResource?.let { typeface = it }

                setAllCaps(allCaps)

                // Replaced by ClickableMovementMethod when update runs setTextViewHTML.
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        update = {
            it.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, style.fontSize.value)

                // Line height is applied as extra spacing on top of the font size
                if (style.lineHeight.isSp) {
                    setLineSpacing(style.lineHeight.toPx() - style.fontSize.toPx(), 1f)
                } else {
                    // Unlike the factory, update resets absent values to their defaults, so a
                    // style change does not leave the previous spacing on the view.
                    setLineSpacing(0f, 1f)
                }

                letterSpacing = if (!style.letterSpacing.value.isNaN()) {
                    style.letterSpacing.value / style.fontSize.value
                } else {
                    0f
                }

                // Any overflow other than Ellipsis clears truncation.
                ellipsize = if (overflow == TextOverflow.Ellipsis) TextUtils.TruncateAt.END else null

                this.includeFontPadding = includeFontPadding

                textAlignment = align.toTextAlignment()

                setTextColor(color.toInt())

                this.maxLines = maxLines

                fontResource?.let { f -> typeface = f }

                setAllCaps(allCaps)
            }
            setTextViewHTML(
                it,
                spanned,
                linkColor.toInt(),
                linkBold,
                onUrlClick,
                linkUnderline,
                externalLinkIcon,
                linkItalic
            )
            // setTextViewHTML turns long clicks off, so a selectable text gets them back.
            if (selectable) {
                it.setTextIsSelectable(true)
                // setTextIsSelectable installs ArrowKeyMovementMethod, which ignores link taps;
                // LinkMovementMethod both selects and follows links.
                it.movementMethod = LinkMovementMethod.getInstance()
                it.isLongClickable = true
            }
        }
    )
}

/**
 * The copy into a builder leaves the caller's Spanned unchanged, and the built text replaces the
 * view's text on every call.
 */
fun setTextViewHTML(
    text: TextView,
    sequence: Spanned,
    linkColor: Int,
    linkBold: Boolean,
    onUrlClick: ((Uri) -> Unit)? = null,
    linkUnderline: Boolean = true,
    externalLinkIcon: Boolean = false,
    linkItalic: Boolean = false
) {
    val strBuilder = SpannableStringBuilder(sequence)
    // Spans are collected before any edits. Later insertions of icon spaces shift the positions of
    // later spans inside the builder, and getSpanStart/End report the new positions.
    val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
    for (span in urls) {
        makeLinkClickable(
            text.context,
            strBuilder,
            span,
            linkColor,
            linkBold,
            linkUnderline,
            onUrlClick,
            externalLinkIcon,
            linkItalic
        )
    }
    text.text = strBuilder
    // Set after the text, overriding any movement method set earlier.
    text.movementMethod = ClickableMovementMethod.instance
    text.isClickable = false
    text.isLongClickable = false
}

fun makeLinkClickable(
    context: Context,
    strBuilder: SpannableStringBuilder,
    span: URLSpan,
    linkColor: Int,
    linkBold: Boolean,
    underline: Boolean = true,
    onUrlClick: ((Uri) -> Unit)? = null,
    externalLinkIcon: Boolean = false,
    linkItalic: Boolean = false
) {
    // Works in place on the builder: it adds replacement spans over the link range and then drops
    // the URLSpan.
    val start = strBuilder.getSpanStart(span)
    var end: Int

    // Reserve room after the link for the external link icon
    if (externalLinkIcon) {
        // Example: link "docs" at 10..14. Two spaces go in at 14. If the URLSpan end stays at 14,
        // end becomes 16, covering both spaces.
        strBuilder.insert(strBuilder.getSpanEnd(span), "  ")
        end = strBuilder.getSpanEnd(span) + 2
    } else {
        end = strBuilder.getSpanEnd(span)
    }

    // The clickable span reuses the URLSpan's own flags, so it grows with inserted text the same
    // way the link did.
    val flags = strBuilder.getSpanFlags(span)
    val clickable = object : ClickableSpan() {
        override fun onClick(view: View) {
            Log.v("span_clicked", span.url)
            try {
                // With no callback the tap only logs. Exceptions from Uri.parse or the callback
                // are caught below.
                if (onUrlClick != null) {
                    onUrlClick(Uri.parse(span.url))
                    return
                }
            } catch (e: Exception) {
                // In dev mode a new exception carrying the URL is thrown from the click; otherwise
                // the error is only printed.
                if (Globals.devMode) throw Exception("invalid url: " + span.url)
                e.printStackTrace()
            }
        }

        override fun updateDrawState(ds: TextPaint) {
            // super colours and underlines the text, and only the underline is undone here. The
            // ForegroundColorSpan sets the visible colour.
            super.updateDrawState(ds)
            if (!underline)
                ds.isUnderlineText = underline
        }
    }

    strBuilder.setSpan(clickable, start, end, flags)
    // Covers the reserved spaces too, so it spans the whole range of the clickable span.
    strBuilder.setSpan(ForegroundColorSpan(linkColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

    if (externalLinkIcon) {
        // The icon takes only the last reserved space, leaving the first as a gap after the link
        // text.
        strBuilder.setSpan(ImageSpan(context, R.drawable.ic_external_link, ImageSpan.ALIGN_BASELINE), end - 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    if (linkBold) {
        strBuilder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    if (linkItalic) {
        strBuilder.setSpan(StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    // Removed so only the custom ClickableSpan reacts to taps and the URLSpan's styling is not
    // applied.
    strBuilder.removeSpan(span)
}
