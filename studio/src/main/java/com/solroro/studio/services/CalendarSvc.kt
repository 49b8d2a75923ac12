/*
 * Turns an experience into a calendar event and hands it to the device calendar app through an
 * insert intent. addExperienceEvent derives the start time, a localized title and a description,
 * then passes them to addEvent. The description joins localized text, a deep link from
 * AppConfigSvc and the experience description. addEvent launches nothing unless the activity
 * supplier yields an activity.
 */
package com.solroro.studio.services

import android.content.Intent
import android.provider.CalendarContract
import androidx.activity.ComponentActivity
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import java.time.ZoneId
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CalendarSvc : KoinComponent {

    private val appConfigSvc: AppConfigSvc by inject()

    fun addExperienceEvent(findActivity: (() -> ComponentActivity?)?, experience: ExperienceDomainModel) {

        // publishDate is read as UTC. A missing date falls back to 0, which is the epoch start.
        val begin = experience.publishDate?.atZone(ZoneId.of("UTC"))?.toInstant()?.toEpochMilli() ?: 0L
        val title = "LiveAddToCalendarTitle".localized(
            experience.name,
            experience.instructorName
        ).toString()

        val description = buildString {
            append(getLocalized("LiveAddToCalendarDescription"))
            append('\n')
            // Any %s placeholder in the configured link is replaced by the experience id.
            append(
                appConfigSvc.getExpPageDeepLink(
                    experience.id.rawValue
                )?.replace("%s", experience.id.rawValue)
            )
            append("\n\n")
            append(experience.description)
        }

        addEvent(findActivity, title, description, begin)
    }

    fun addEvent(
        findActivity: (() -> ComponentActivity?)?,
        title: String,
        description: String,
        begin: Long,
    ) {
        // Returns with no effect when no supplier is given or when it yields null.
        val activity = findActivity?.invoke() ?: return
        val intent = Intent(Intent.ACTION_INSERT).apply {
            data = CalendarContract.Events.CONTENT_URI
            putExtra(CalendarContract.Events.TITLE, title)
            putExtra(CalendarContract.Events.DESCRIPTION, description)
            putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
        }

        // Starts the activity only when some app can handle the insert intent, so a device without
        // a calendar app silently does nothing.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }
    }

}
