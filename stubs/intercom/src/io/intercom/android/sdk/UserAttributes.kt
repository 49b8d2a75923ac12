/*
 * Stand-in for the Intercom SDK's UserAttributes (see Intercom.kt): custom attributes only.
 */
package io.intercom.android.sdk

class UserAttributes private constructor(val customAttributes: Map<String, Any?>) {

	class Builder {
		private val custom = LinkedHashMap<String, Any?>()

		fun withCustomAttribute(key: String, attribute: Any?): Builder {
			custom[key] = attribute
			return this
		}

		fun build(): UserAttributes = UserAttributes(LinkedHashMap(custom))
	}
}
