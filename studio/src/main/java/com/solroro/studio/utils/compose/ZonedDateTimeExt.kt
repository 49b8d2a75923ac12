/*
 * Builds display strings from a ZonedDateTime: countdown or elapsed text relative to the current
 * clock, and date, time and weekday pieces in the device's time zone. Both duration functions take
 * the absolute gap to now in whole seconds. They choose an under-a-day, up-to-99-days or longer
 * bucket for future moments and show past moments as elapsed time instead.
 */
package com.solroro.studio.utils.compose

import com.solroro.studio.utils.localized
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

fun ZonedDateTime.getLiveDurationString(isLiveItem: Boolean = true): String {
    val now = ZonedDateTime.now()
    val before = this.isBefore(now)

    val diff = Duration.between(this, now)
    // Whole seconds, truncated and without direction, so past and future moments share one
    // magnitude.
    val diffSeconds = (abs(diff.toMillis()) / 1000).toInt()

    // Ranges are tested in order, so exactly 8553600 seconds (99 days) falls in the day branch,
    // not the longer one.
    val durationPhrase = when (diffSeconds) {
        in 0..86399 -> {
            // Example: 3725 s gives h=1, m=2, s=5, so timeStr becomes 1:02:05.
            val h: Int = diffSeconds / 3600
            val m: Int = (diffSeconds % 3600) / 60
            val s: Int = (diffSeconds % 3600) % 60
            val timeStr = "%d:%02d:%02d".let { it.format(h, m, s) }
            (if (isLiveItem) "ExpPageLiveStartsCountdown" else "ExpPageRCStartsCountdown").localized(" $timeStr")
                .toString()
        }

        in 86400..8553600 -> {
            // Days are truncated: 86400 to 172799 s give 1 and the singular key, and any larger
            // count up to 99 takes the plural key.
            val d = diffSeconds / 86400
            (
                    if (d == 1) {
                        if (isLiveItem) "ExperienceLiveCountdownDaysSingularLeft" else "ExperienceRCCountdownDaysSingularLeft"
                    } else {
                        if (isLiveItem) "ExperienceLiveCountdownDaysPluralLeft" else "ExperienceRCCountdownDaysPluralLeft"
                    }
                    ).localized(d).toString()
        }

        in 8553600..Int.MAX_VALUE -> {
            (if (isLiveItem) "ExperienceLiveCountdownComingSoon" else "ExperienceRCCountdownComingSoon").localized
        }

        else -> {
            ""
        }
    }

    // A past moment ignores durationPhrase and shows elapsed time. Hours are not capped at 24 and
    // appear only when nonzero, so 125 s gives 2:05.
    return if (before) {
        val h: Int = diffSeconds / 3600
        val m: Int = (diffSeconds % 3600) / 60
        val s: Int = (diffSeconds % 3600) % 60
        if (h > 0) {
            " %d:%02d:%02d".format(h, m, s)
        } else {
            "%d:%02d".format(m, s)
        }
    } else {
        durationPhrase
    }
}

fun ZonedDateTime.getPublishDateString(): String {
    // Zero-padded month, unpadded day and a trailing comma, so March 7 gives 03/7, after shifting
    // to the device zone.
    val formatter = DateTimeFormatter.ofPattern("MM/d,")
        .withZone(ZoneId.systemDefault())
    return this.format(formatter)
}

fun ZonedDateTime.getPublishDateTimeString(): String {
    // Twelve-hour clock with an AM/PM marker, so 14:05 local time gives 02:05 PM.
    val formatter = DateTimeFormatter.ofPattern("hh:mm a").withZone(ZoneId.systemDefault())
    return this.format(formatter)
}

fun ZonedDateTime.getPublishDateDayOfWeek(): String {
    val formatter = DateTimeFormatter.ofPattern("E,").withZone(ZoneId.systemDefault())
    return this.format(formatter)
}

/**
 * Same bucketing as getLiveDurationString, but it always uses the Live keys and puts a localized
 * label before the elapsed time.
 */
fun ZonedDateTime.getDurationString(): String {
    val now = ZonedDateTime.now()
    val before = this.isBefore(now)

    val diff = Duration.between(this, now)
    val diffSeconds = (abs(diff.toMillis()) / 1000).toInt()

    val durationPhrase = when (diffSeconds) {
        in 0..86399 -> {
            val h: Int = diffSeconds / 3600
            val m: Int = (diffSeconds % 3600) / 60
            val s: Int = (diffSeconds % 3600) % 60
            val timeStr = "%d:%02d:%02d".let { it.format(h, m, s) }
            "ExpPageLiveStartsCountdown".localized(" $timeStr").toString()
        }
        in 86400..8553600 -> {
            val d = diffSeconds / 86400
            (
                    if (d == 1) {
                        "ExperienceLiveCountdownDaysSingularLeft"
                    } else {
                        "ExperienceLiveCountdownDaysPluralLeft"
                    }
                    ).localized(d).toString()
        }
        in 8553600..Int.MAX_VALUE -> {
            "ExperienceLiveCountdownComingSoon".localized
        }
        else -> {
            ""
        }
    }

    return if (before) {
        val h: Int = diffSeconds / 3600
        val m: Int = (diffSeconds % 3600) / 60
        val s: Int = (diffSeconds % 3600) % 60
        "ExpPageLiveElapsedCountdown".localized +
                if (h > 0) " %d:%02d:%02d".format(h, m, s)
                else "%d:%02d".format(m, s)
    } else {
        durationPhrase
    }
}
