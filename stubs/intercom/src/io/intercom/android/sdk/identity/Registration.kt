/*
 * Stand-in for the Intercom SDK's Registration (see Intercom.kt): the user id and e-mail of an
 * identified user, and the attributes sent with the login.
 */
package io.intercom.android.sdk.identity

import io.intercom.android.sdk.UserAttributes

class Registration {
	var userId: String? = null
		private set
	var email: String? = null
		private set

	fun withUserId(userId: String?): Registration {
		this.userId = userId
		return this
	}

	var userAttributes: UserAttributes? = null
		private set

	fun withUserAttributes(userAttributes: UserAttributes?): Registration {
		this.userAttributes = userAttributes
		return this
	}

	fun withEmail(email: String?): Registration {
		this.email = email
		return this
	}
}
