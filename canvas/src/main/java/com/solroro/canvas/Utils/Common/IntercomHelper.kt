/*
 * Opens the in-app support messenger, logs the tap, and registers the current user with the
 * support SDK. startIntercom shows the messenger, then logs a supportTapped event. Its source and
 * optional stage are translated through CrossPlatformKeyReader, which should be initialised first.
 * Any exception is only logged. tryRegisterUser identifies the user by id and email only when both
 * are non-empty; otherwise it registers the user anonymously. In both cases it then attaches
 * device and user attributes.
 */
package com.solroro.canvas.Utils.Common

import android.util.Log
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.Analytics.CrossPlatformKeyReader
import com.solroro.canvas.Utils.AppConfig
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

object IntercomHelper {
    fun startIntercom(source: AnalyticsTypes.Value, stage: AnalyticsTypes.Screen? = null) {
        try {
            Intercom.client().displayMessenger()
            // If the reader has no entry for the key, the parameter is logged with an empty
            // string.
            val data: HashMap<AnalyticsTypes.Parameter, String> =
                hashMapOf(Pair(AnalyticsTypes.Parameter.source, CrossPlatformKeyReader.get(source)))
            if (stage != null) {
                data[AnalyticsTypes.Parameter.stage] = CrossPlatformKeyReader.get(stage)
            }
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.supportTapped, data)
        } catch (ex: Exception) {
            Log.e("intercom exception", ex.message ?: "")
        }
    }

    fun tryRegisterUser() {
        val userData = AppConfig.userData
        if (userData != null && userData.id != "" && userData.email != "") {
            val registration: Registration = Registration().withUserId(userData.id).withEmail(userData.email)
            Intercom.client().registerIdentifiedUser(registration)
        } else {
            Intercom.client().registerUnidentifiedUser()
        }

        // The device id is sent as is and is also appended to an analytics search link.
        val attributes: UserAttributes = UserAttributes.Builder()
            .withCustomAttribute("device-id", AnalyticsUtils.getDeviceId())
            .withCustomAttribute(
                "Solroro Device ID",
                "https://analytics.amplitude.com/example-org/project/YOUR_PROJECT_ID/search/" + AnalyticsUtils.getDeviceId()
            )
            .withCustomAttribute(
                "Solroro Event Name",
                AppConfig.lastEventName
            )
            .let {
                // The user-id link is added only when a user id exists; otherwise the builder
                // passes through unchanged.
                if (AnalyticsUtils.getUserId() != null) {
                    it.withCustomAttribute(
                        "Solroro User ID",
                        "https://analytics.amplitude.com/example-org/project/YOUR_PROJECT_ID/search/user_id%3D${AnalyticsUtils.getUserId()}"
                    )
                } else {
                    it
                }
            }
            .build()
        Intercom.client().updateUser(attributes)
    }

}
