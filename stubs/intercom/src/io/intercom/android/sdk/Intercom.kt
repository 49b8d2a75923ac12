/*
 * Stand-in for the Intercom Android SDK (io.intercom.android:intercom-sdk-base, which refuses the
 * placeholder keys the apps pass and needs Intercom's servers): the support-chat members the
 * canvas and studio apps call. It keeps the registered user, the user hash, the attributes sent
 * and how often the messenger was opened, in memory; nothing is sent anywhere.
 */
package io.intercom.android.sdk

import android.app.Application
import io.intercom.android.sdk.identity.Registration

class Intercom private constructor(val apiKey: String, val appId: String) {

	/** The identified user, or null while the user is unidentified. */
	var registration: Registration? = null
		private set
	var isUserRegistered = false
		private set
	val attributes: MutableMap<String, Any?> = LinkedHashMap()
	var messengerOpenCount = 0
		private set

	fun registerIdentifiedUser(registration: Registration) {
		this.registration = registration
		isUserRegistered = true
	}

	fun registerUnidentifiedUser() {
		registration = null
		isUserRegistered = true
	}

	/** The hash given to setUserHash, until logout. */
	var identityHash: String? = null
		private set

	fun loginIdentifiedUser(registration: Registration) {
		registerIdentifiedUser(registration)
		registration.userAttributes?.let { attributes.putAll(it.customAttributes) }
	}

	fun loginUnidentifiedUser() = registerUnidentifiedUser()

	fun setUserHash(userHash: String) {
		identityHash = userHash
	}

	/** Forgets the user, the hash and the attributes. */
	fun logout() {
		registration = null
		isUserRegistered = false
		identityHash = null
		attributes.clear()
	}

	fun updateUser(userAttributes: UserAttributes, intercomStatusCallback: IntercomStatusCallback? = null) {
		attributes.putAll(userAttributes.customAttributes)
		intercomStatusCallback?.onSuccess()
	}

	fun displayMessenger() {
		messengerOpenCount++
	}

	companion object {
		private var instance: Intercom? = null

		@JvmStatic
		@Synchronized
		fun initialize(application: Application, apiKey: String, appId: String) {
			if (instance == null) instance = Intercom(apiKey, appId)
		}

		@JvmStatic
		@Synchronized
		fun client(): Intercom = instance ?: throw IllegalStateException("Intercom.initialize was not called")
	}
}
