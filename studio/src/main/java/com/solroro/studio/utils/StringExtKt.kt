/*
 * String helpers: localized text looked up in LocalizationSvc.dictionary, e-mail validation and
 * parsing of server dates and links.
 */
package com.solroro.studio.utils

import android.net.Uri
import android.text.Spanned
import android.text.SpannedString
import android.util.Patterns
import androidx.core.text.HtmlCompat
import com.solroro.studio.services.LocalizationSvc
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset

/**
 * The bundled or downloaded text for this key, or the key itself when the table has no entry.
 */
val String.localized: String
    get() = LocalizationSvc.dictionary[this] ?: this

/**
 * The text for this key with %@ and %i filled from args, parsed as HTML; literal \n becomes a line
 * break. A missing key gives the key itself.
 */
fun String.localized(vararg args: Any?): Spanned {
    val text = LocalizationSvc.dictionary[this] ?: return SpannedString(this)
    val format = text.replace("%@", "%s")
        .replace("%i", "%d")
        .replace("\\n", "<br/>")
        .replace("\\\"", "\"")
    val filled = if (args.isEmpty()) format else String.format(format, *args)
    return HtmlCompat.fromHtml(filled, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

/**
 * The plain text for this key with %@ and %i filled from args; literal \n becomes a new line.
 */
fun String.getLocalized(vararg args: Any?): String {
    val text = LocalizationSvc.dictionary[this] ?: return this
    val format = text.replace("%@", "%s")
        .replace("%i", "%d")
        .replace("\\n", "\n")
        .replace("\\\"", "\"")
    return if (args.isEmpty()) format else String.format(format, *args)
}

@JvmName("getLocalizedKey")
fun getLocalized(key: String, vararg args: Any?): String = key.getLocalized(*args)

@JvmName("localizedKey")
fun localized(key: String, vararg args: Any?): Spanned = key.localized(*args)

/**
 * Only the first word counts when the text has two (e.g. a trailing space); more words fail.
 */
fun String.isValidEmail(): Boolean {
    val emails = split(" ")
    val email = if (emails.size > 2 || emails.isEmpty()) "" else emails[0]
    return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

/**
 * Reads an ISO date-time, with an offset such as "2024-01-31T10:00:00.000Z" or without one, as a
 * UTC LocalDateTime; null or unreadable text gives null.
 */
fun String?.toLocalDateTime(): LocalDateTime? {
    if (this.isNullOrBlank()) return null
    return runCatching { OffsetDateTime.parse(this).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime() }
        .recoverCatching { LocalDateTime.parse(this) }
        .getOrNull()
}

/**
 * Null for null or blank text, else the parsed Uri.
 */
fun String?.toNullableUri(): Uri? = if (this.isNullOrBlank()) null else Uri.parse(this)
