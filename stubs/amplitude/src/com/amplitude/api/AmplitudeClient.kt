/*
 * Stand-in for the Amplitude Android SDK 2.x client (not served here): it records the events it is
 * given in memory (loggedEvents) instead of sending them, and keeps the user and device ids.
 */
package com.amplitude.api

import android.content.Context
import org.json.JSONObject
import java.util.UUID

class AmplitudeClient(val instanceName: String) {
	private var apiKey: String? = null
	private var mUserId: String? = null
	private val mDeviceId: String = UUID.randomUUID().toString()

	/** The events logged since start, oldest first: name and properties. */
	val loggedEvents: MutableList<Pair<String, JSONObject?>> = ArrayList()

	val deviceId: String get() = mDeviceId
	val userId: String? get() = mUserId

	fun initialize(context: Context, apiKey: String): AmplitudeClient {
		this.apiKey = apiKey
		return this
	}

	fun setUserId(userId: String?): AmplitudeClient {
		mUserId = userId
		return this
	}

	fun logEvent(eventType: String) = logEvent(eventType, null)

	fun logEvent(eventType: String, eventProperties: JSONObject?) {
		synchronized(loggedEvents) { loggedEvents.add(eventType to eventProperties) }
	}
}
