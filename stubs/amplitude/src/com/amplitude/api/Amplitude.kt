/*
 * Stand-in for the Amplitude Android SDK 2.x (com.amplitude:android-sdk, not served here): the
 * members the canvas app calls. Clients are kept by instance name; nothing is uploaded.
 */
package com.amplitude.api

object Amplitude {
	private val instances = HashMap<String, AmplitudeClient>()

	@JvmStatic
	fun getInstance(instance: String): AmplitudeClient = synchronized(instances) {
		instances.getOrPut(instance) { AmplitudeClient(instance) }
	}
}
