/*
 * Loads two JSON asset files into nested string maps and resolves cross-platform keys against
 * them. init must run before get, because both dictionaries start empty and get returns an empty
 * string until they are filled. Each file is an object of groups, and each group is an object of
 * string values. A key is looked up with its root's name as the group and its own name as the
 * entry.
 */
package com.solroro.canvas.Utils.Analytics

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object CrossPlatformKeyReader {
    private var analyticsDict: HashMap<String, Map<String, String>> = hashMapOf()
    private var metricsDict: HashMap<String, Map<String, String>> = hashMapOf()
    private const val ANALYTICS_FILE_NAME = "analytics.json"
    private const val METRICS_FILE_NAME = "metrics.json"
    fun init(context: Context) {
        analyticsDict = readCrossPlatformDictionary(context, ANALYTICS_FILE_NAME) ?: hashMapOf()
        metricsDict = readCrossPlatformDictionary(context, METRICS_FILE_NAME) ?: hashMapOf()
    }

    fun readCrossPlatformDictionary(context: Context, name: String): HashMap<String, Map<String, String>>? {
        // Opening the asset is outside the try, so a missing file throws from here; only a parse
        // failure returns null.
        val inputStream = context.assets.open(name)
        val bufferedReader = inputStream.bufferedReader()
        val string = bufferedReader.use { it.readText() }
        try {
            val mutableMapType = object : TypeToken<HashMap<String, Map<String, String>>>() {}.type
            val mutableMap = Gson().fromJson<HashMap<String, Map<String, String>>>(string, mutableMapType)
            return mutableMap
        } catch (e: Exception) {
            Log.e("err", e.message ?: "")
            return null
        }
    }

    fun get(value: AnalyticsUtils.CrossPlatformKey): String {
        return when (value) {
            is AnalyticsTypes.AnalyticsKey -> {
                // A missing group or entry gives an empty string rather than null.
                analyticsDict[value.root.name]?.get(value.name) ?: ""
            }
            is MetricsKey -> {
                metricsDict[value.root.name]?.get(value.name) ?: ""
            }
            else -> ""
        }
    }
}
