/*
 * Looks up localized text in LocalizationHelper.dictionary, fills in arguments and parses it as
 * HTML, and picks the symbol out of a currency string.
 */
package com.solroro.canvas.Utils.Extensions

import android.text.Spanned
import android.text.SpannedString

import androidx.core.text.HtmlCompat

import com.solroro.canvas.Utils.Common.LocalizationHelper
import com.solroro.canvas.Utils.Common.UlTagHandler

fun String.localized(vararg args: Any?, defaultValue: String? = null): Spanned {
    val dictionary = LocalizationHelper.getDictionary()
    return dictionary[this]?.let {
        // Rewrites %@ and %i into Java format specifiers, and literal \n and \" sequences into
        // HTML breaks and plain quotes, before formatting.
        val localizedString = it.replace("%@", "%s")
            .replace("%i", "%d")
            .replace("\\n", "<br/>")
            .replace("\\\"", "\"")
        val filledString = String.format(localizedString, *args)
        return HtmlCompat.fromHtml(filledString, HtmlCompat.FROM_HTML_MODE_LEGACY, null, UlTagHandler())
    } ?: SpannedString(defaultValue ?: this)
}

fun String.isolateCurrencySymbol(): String {
    // Returns the first character outside A to Z as a string, so "€12" gives "€"; a string of only
    // uppercase letters, such as "USD", is returned whole.
    return this.find { it !in 'A'..'Z' }?.toString() ?: this
}
