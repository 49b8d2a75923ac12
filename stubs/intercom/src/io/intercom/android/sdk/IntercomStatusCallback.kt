/*
 * Stand-in for the Intercom SDK's IntercomStatusCallback (see Intercom.kt): told how a user update
 * ended.
 */
package io.intercom.android.sdk

interface IntercomStatusCallback {
	fun onSuccess()

	fun onFailure(intercomError: IntercomError)
}
