package com.solroro.studio.services.analytics

import android.content.Context
import android.provider.Settings
import android.util.Log

/**
 * Sends each event to every provider under the name that provider gives it. No analytics SDK is part
 * of this build, so the one provider writes the events to the log.
 */
class AnalyticsSvc(val context: Context) {
    private val providers = listOf(AnalyticsProvider("log", mmp = false))

    fun log(event: EventType) {
        for (provider in providers) {
            val name = event.name(provider)
            if (name.isEmpty()) continue
            Log.v("Analytics", "${provider.name}: $name ${event.parameters() ?: ""}")
        }
    }

    fun getDeviceId(): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
