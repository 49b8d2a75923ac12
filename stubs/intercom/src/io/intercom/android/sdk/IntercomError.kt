/*
 * Stand-in for the Intercom SDK's IntercomError (see Intercom.kt): the code and message of a
 * failed request.
 */
package io.intercom.android.sdk

class IntercomError(val errorCode: Int, val errorMessage: String)
