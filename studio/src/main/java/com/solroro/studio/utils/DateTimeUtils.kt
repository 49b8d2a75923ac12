/*
 * Formatting helpers: a count of seconds becomes a zero-padded minutes:seconds string, and epoch
 * milliseconds become the default locale's short date.
 */
package com.solroro.studio.utils

import java.text.SimpleDateFormat
import java.util.Calendar

object DateTimeUtils {

    fun convertSecondsToTimeString(duration: Int): String {
        // Minutes are not capped at 60, so 3725 gives "62:05".
        val minutes = duration / 60
        val seconds = duration % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    fun getShortDateString(timeMillis: Long): String {
        val calendar = Calendar.getInstance().apply { timeInMillis = timeMillis }
        return SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(calendar.time)
    }
}
