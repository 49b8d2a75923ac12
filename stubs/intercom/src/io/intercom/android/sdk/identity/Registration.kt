/*
 * Stand-in for the Intercom SDK's Registration (see Intercom.kt): the user id and e-mail of an
 * identified user.
 */
package io.intercom.android.sdk.identity

class Registration {
	var userId: String? = null
		private set
	var email: String? = null
		private set

	fun withUserId(userId: String?): Registration {
		this.userId = userId
		return this
	}

	fun withEmail(email: String?): Registration {
		this.email = email
		return this
	}
}
