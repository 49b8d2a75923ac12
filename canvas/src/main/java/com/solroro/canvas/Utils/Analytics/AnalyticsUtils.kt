/*
 * Sends analytics to one of two Amplitude clients and tags Firebase Crashlytics with the Amplitude
 * device id and user email. Every call picks the client again from AppConfig's current user data,
 * so dev and prod can swap between calls. initializeAmplitude must run first. Event and screen
 * logging translate AnalyticsTypes keys into strings through CrossPlatformKeyReader, add project,
 * kit and event context, and send a JSONObject.
 */
package com.solroro.canvas.Utils.Analytics

import android.content.Context
import android.util.Log
import com.solroro.canvas.BuildConfig

import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes.AnalyticsKey
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes.Event
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes.Parameter
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes.Screen
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes.Tag
import com.google.firebase.crashlytics.FirebaseCrashlytics

import org.json.JSONObject

object AnalyticsUtils {

    /**
     * Each client is named after its AmplitudeKey entry, and initializeAmplitude looks up the same
     * entry to initialize it.
     */
    private val amplitudeDevInstance = Amplitude.getInstance(AnalyticsTypes.AmplitudeKey.dev.name)
    private val amplitudeProdInstance = Amplitude.getInstance(AnalyticsTypes.AmplitudeKey.prod.name)
    /**
     * lastLoggedScreen receives the screen logged before the current one, while
     * lastTempLoggedScreen holds the most recent one.
     */
    private var lastLoggedScreen: AnalyticsTypes.Screen? = null
    private var lastTempLoggedScreen: AnalyticsTypes.Screen? = null

    fun initializeAmplitude(context: Context) {
        CrossPlatformKeyReader.init(context)
        amplitudeDevInstance.initialize(
            context,
            CrossPlatformKeyReader.get(AnalyticsTypes.AmplitudeKey.dev)
        )
        amplitudeProdInstance.initialize(
            context,
            CrossPlatformKeyReader.get(AnalyticsTypes.AmplitudeKey.prod)
        )
        // Any exception from tagging Crashlytics is swallowed so that it cannot abort
        // initialization.
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("amplitude_device_id", getAmplitudeInstance().deviceId)
        } catch (e: Exception) {

        }
    }

    fun setApmlitudeIdToCrashlyics() {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey("amplitude_device_id", getAmplitudeInstance().deviceId)
        } catch (e: Exception) {

        }
    }

    fun setUserEmail() {
        val ud = AppConfig.userData

        // Only a user with a non-empty id and email is tagged. The email becomes the Amplitude
        // user id on whichever client is current at that moment.
        if (ud != null && ud.id != "" && ud.email != "") {
            getAmplitudeInstance().setUserId(ud.email)
            try {
                FirebaseCrashlytics.getInstance().setCustomKey("amplitude_device_id", getAmplitudeInstance().deviceId)
                FirebaseCrashlytics.getInstance().setCustomKey("amplitude_user_email", ud.email)
            } catch (e: Exception) {

            }
        }
    }

    private fun getShouldUseDevAnalytics(): Boolean {
        val ud = AppConfig.userData
        val isLoggedIn = ud != null && ud.id != "" && ud.email != ""

        val shouldUseDevAnalytics =if (BuildConfig.FLAVOR != "beta") {
            // Dev is chosen when ug is 0, or when isDev is set and the user is logged in. With no
            // userData both terms are false, so prod is used.
            AppConfig.userData?.ug == 0 || (AppConfig.isDev && isLoggedIn)
        } else {
            true
        }

        Log.v("IS_DEV_ANALYTICS", shouldUseDevAnalytics.toString())
        return shouldUseDevAnalytics
    }

    private fun getAmplitudeInstance(): AmplitudeClient = if (getShouldUseDevAnalytics()) {
        amplitudeDevInstance
    } else {
        amplitudeProdInstance
    }

    fun logOut() {
        // Clears the user id only on the client selected now; the other client keeps whatever id
        // it had.
        getAmplitudeInstance().setUserId(null)
    }

    fun getDeviceId() = getAmplitudeInstance().deviceId ?: ""

    fun getUserId() = getAmplitudeInstance().userId

    fun logAmplitudeEvent(
        event: Event,
        properties: Map<Parameter, Any?> = hashMapOf()
    ) {
        val params = hashMapOf<String, Any?>()
        properties.keys.forEach {
            // Parameter keys and any AnalyticsKey values, such as Value entries, become strings;
            // other values pass through unchanged, and null becomes a bare Any() instead of being
            // dropped.
            params[CrossPlatformKeyReader.get(it)] = if (properties[it] is AnalyticsKey) {
                CrossPlatformKeyReader.get(properties[it] as AnalyticsKey)
            } else {
                properties[it]
            } ?: Any()
        }
        mLogAmplitudeEvent(
            CrossPlatformKeyReader.get(event),
            params
        )
    }

    private fun mLogAmplitudeEvent(
        event: String,
        properties: Map<String, Any?>
    ) {

        // Copying leaves the caller's map untouched. The automatic properties are written after
        // the caller's entries, so a caller-supplied projectID, kitVersion or event_id is
        // overwritten.
        val allProperties = HashMap(properties)

        AppConfig.currentProject?.let {
            allProperties[CrossPlatformKeyReader.get(Parameter.projectID)] = it.id
        }

        if (AppConfig.kitVersion != "") {
            allProperties[CrossPlatformKeyReader.get(Parameter.kitVersion)] = AppConfig.kitVersion
        }

        if (AppConfig.eventId.let {
                AppConfig.isEventLogin && it != ""
            }) {
            allProperties[CrossPlatformKeyReader.get(Parameter.event_id)] = AppConfig.eventId
        }

        Log.v("logAmplitudeEvent", "$event $properties")
        if (allProperties.isEmpty()) {
            getAmplitudeInstance().logEvent(event)
        } else {
            getAmplitudeInstance().logEvent(event, JSONObject(allProperties))
        }
    }

    private fun mLogAmplitudeScreen(
        screen: Screen,
        properties: Map<String, Any?>
    ) {
        // Example: logging gallery and then ar leaves lastLoggedScreen as gallery and
        // lastTempLoggedScreen as ar; logging ar again sets lastLoggedScreen to ar as well.
        lastLoggedScreen = lastTempLoggedScreen
        // The event name is the Tag.screen key string followed by the raw enum name; the screen
        // itself is not looked up.
        mLogAmplitudeEvent(
            CrossPlatformKeyReader.get(Tag.screen) + screen.name,
            properties
        )
        if (lastTempLoggedScreen != screen) {
            lastTempLoggedScreen = screen
        }
    }

    fun logAmplitudeScreen(
        screen: Screen,
        properties: Map<Parameter, Any?> = hashMapOf()
    ) {
        val params = hashMapOf<String, Any?>()
        properties.keys.forEach {
            // Values are not translated even when they are AnalyticsKey entries; only null is
            // replaced.
            params[CrossPlatformKeyReader.get(it)] = properties[it] ?: Any()
        }
        mLogAmplitudeScreen(
            screen,
            params
        )
    }

    /**
     * A key is a named object plus the RootKey group it belongs to; AnalyticsTypes entries supply
     * the name through their enum name.
     */
    interface CrossPlatformKey : CrossPlatformRootKey {
        val root: CrossPlatformRootKey
    }

    interface CrossPlatformRootKey {
        val name: String
    }
}
