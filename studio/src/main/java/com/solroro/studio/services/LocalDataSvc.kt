/*
 * Stores app settings and cached objects in one private SharedPreferences file, with each entry
 * named after its LocalDataKey. Each typed save/get pair wraps an editor call ending in apply(),
 * so writes are asynchronous, and getters fall back to a default when the key is absent. Objects
 * and the featured feed list are saved as kotlinx.serialization JSON strings. Failed decoding
 * gives null or an empty list. clearLocalData removes stored LocalDataKey entries except those
 * listed in surviveLogoutKeys.
 */
package com.solroro.studio.services

import android.content.Context
import android.content.SharedPreferences
import com.solroro.studio.screens.catFeed.components.featuredCard.FeaturedFeedItemSavedData
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class LocalDataSvc(context: Context) {
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    /**
     * Entries clearLocalData leaves in place; any other stored key that matches a LocalDataKey
     * name is deleted.
     */
    private val surviveLogoutKeys = listOf(
        LocalDataKey.AppLaunchedBefore,
        LocalDataKey.LastFCMToken,
        LocalDataKey.IsDevEnvironment,
        LocalDataKey.FirstArDetectionEventSent,
        LocalDataKey.SubscribeScreenShowed,
        LocalDataKey.DismissedCategoryItems,
        LocalDataKey.PreCreationPopupShowed,
        LocalDataKey.ExperimentOffer,
        LocalDataKey.CreationSessionsCount,
        LocalDataKey.TimelapseDataModelVersion,
        LocalDataKey.TextEditorTipShowed,
        LocalDataKey.UserWatchedAtLeast5MinutesExperience,
        LocalDataKey.InAppReviewFlowShowedTimes,
        LocalDataKey.LastTimeReviewFlowShowed,
        LocalDataKey.SystemRateFlowShowedSuccessfully,
        LocalDataKey.SystemRateFlowShowedInCurrentPeriod,
        LocalDataKey.UserEligibleForReview,
        LocalDataKey.HistoryItems,
        LocalDataKey.SpacesReminderPopupShowed
    )

    //Object
    inline fun <reified T> saveObject(key: LocalDataKey, obj: T) {
        // T must be serializable by kotlinx.serialization, and the JSON overwrites whatever string
        // was stored under the same key.
        val json = Json.encodeToString(obj)
        saveString(key, json)
    }

    inline fun <reified T> getObject(key: LocalDataKey): T? {
        val savedString = getString(key)
        // An empty string is what getString returns for a missing key, so an absent entry yields
        // null without a decode attempt.
        return if (savedString == "") {
            null
        } else {
            try {
                // Malformed or schema-mismatched JSON lands in the catch and also yields null, so
                // callers cannot tell a missing value from a bad one.
                Json.decodeFromString<T?>(savedString)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    fun removeObject(key: LocalDataKey) {
        removeString(key)
    }

    fun clearLocalData() {
        val editor = sharedPreferences.edit()
        // All removals go through one editor and are applied together at the end, so the loop does
        // one write instead of one per key.
        val keys = sharedPreferences.all.keys

        for (key in keys) {
            try {
                // valueOf throws for a stored name that is not a LocalDataKey; the empty catch
                // skips that entry, so it stays in the file.
                val enumKey = LocalDataKey.valueOf(key)
                if (!surviveLogoutKeys.contains(enumKey)) {
                    editor.remove(enumKey.name)
                }
            } catch (e: Exception) {
            }
        }

        editor.apply()
    }

    //String
    fun saveString(key: LocalDataKey, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key.name, value)
        editor.apply()
    }

    fun getString(key: LocalDataKey, defaultValue: String = ""): String {
        // Elvis guards the platform-nullable return, so callers always get a non-null String.
        return sharedPreferences.getString(key.name, defaultValue) ?: defaultValue
    }

    fun removeString(key: LocalDataKey) {
        val editor = sharedPreferences.edit()
        editor.remove(key.name)
        editor.apply()
    }

    //int
    fun saveInt(key: LocalDataKey, value: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt(key.name, value)
        editor.apply()
    }

    /**
     * With the -1 default, a missing entry and a stored -1 read the same. SharedPreferences throws
     * ClassCastException if the key holds another type.
     */
    fun getInt(key: LocalDataKey, defaultValue: Int = -1): Int {
        return sharedPreferences.getInt(key.name, defaultValue)
    }

    //Float
    fun saveFloat(key: LocalDataKey, value: Float) {
        val editor = sharedPreferences.edit()
        editor.putFloat(key.name, value)
        editor.apply()
    }

    /**
     * Same rule as getInt: -1f doubles as the "absent" result.
     */
    fun getFloat(key: LocalDataKey, defaultValue: Float = -1f): Float {
        return sharedPreferences.getFloat(key.name, defaultValue)
    }

    //Long
    fun saveLong(key: LocalDataKey, value: Long) {
        val editor = sharedPreferences.edit()
        editor.putLong(key.name, value)
        editor.apply()
    }

    /**
     * Same rule as getInt: -1L doubles as the "absent" result.
     */
    fun getLong(key: LocalDataKey, defaultValue: Long = -1L): Long {
        return sharedPreferences.getLong(key.name, defaultValue)
    }

    //Boolean
    fun saveBoolean(key: LocalDataKey, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key.name, value)
        editor.apply()
    }

    fun getBoolean(key: LocalDataKey, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key.name, defaultValue)
    }

    fun getFeaturedCatFeedItemsSavedData(): MutableList<FeaturedFeedItemSavedData> {
        val savedDataString = getString(LocalDataKey.FeaturedCatFeedItemsData)
        var savedDataList: MutableList<FeaturedFeedItemSavedData>? = null
        // Missing data skips decoding, and a decode failure leaves the list null; either way the
        // caller gets a fresh empty list.
        if (savedDataString != "") {
            try {
                savedDataList = Json.decodeFromString(savedDataString)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return savedDataList ?: mutableListOf()
    }

    fun saveFeaturedCatFeedItemsSavedData(list: MutableList<FeaturedFeedItemSavedData>) {
        // Writes the whole list, replacing the previous saved list rather than merging.
        val savedDataString = Json.encodeToString(list)
        saveString(LocalDataKey.FeaturedCatFeedItemsData, savedDataString)
    }
}
