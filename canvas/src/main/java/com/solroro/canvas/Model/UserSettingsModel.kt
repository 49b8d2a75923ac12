/*
 * Keeps the user's settings, the selected kit and its tube set in memory, backed by JSON strings
 * saved through AppConfig and refreshed from the API. updateLocalUserSettings loads settings
 * asynchronously and also picks the kit version unless an event login is under way. updateLocalKit
 * then fetches the kit itself. Tube set requests read currentKit directly, so a kit must already
 * be loaded before one is made. The getters return the in-memory copy first, then fall back to
 * parsing the stored JSON, and give null if that fails.
 */
package com.solroro.canvas.Model

import android.util.Log
import com.solroro.canvas.Model.DataModels.KitDataModel
import com.solroro.canvas.Model.DataModels.TubeSetDataModel
import com.solroro.canvas.Model.DataModels.UserSettingsDataModel
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.API
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object UserSettingsModel {
    private var currentUserSettings: UserSettingsDataModel? = null
    private var currentKit : KitDataModel? = null
    internal var currentTubeSet: TubeSetDataModel? = null

    fun updateLocalUserSettings(callback:()->(Unit)){
        // Asks only for these four keys of the "general" category; other settings fields stay
        // unset after parsing.
        API.instance().getSettings(hashMapOf("cat" to ("general"), "keys[0]" to ("currentProject"), "keys[1]" to ("defaultKitVersion"), "keys[2]" to ("skipLearnToTrace"), "keys[3]" to ("skipStageIntro"))).enqueue(object: Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>?, response: Response<JsonObject?>?) {
                response?.body()?.let {
                    currentUserSettings = Gson().fromJson(it.get("settings"), UserSettingsDataModel::class.java)
                    // While an event login is started the kit version is left alone. Otherwise a
                    // missing or empty defaultKitVersion falls back to the product kit version.
                    if(!AppConfig.isEventLoginStarted) {
                        if (currentUserSettings?.defaultKitVersion == null || currentUserSettings?.defaultKitVersion == "") AppConfig.setProductKitVersion()
                        else AppConfig.setKitVersion(currentUserSettings?.defaultKitVersion!!)
                    }
                    AppConfig.saveString(USER_SETTINGS, Gson().toJson(currentUserSettings))
                }
                // Runs even when the body is null, for example on an error response, so callers
                // always move on.
                callback()
            }

            override fun onFailure(call: Call<JsonObject?>?, t: Throwable?) {
                // On a network failure the product kit version is applied and the callback still
                // fires.
                AppConfig.setProductKitVersion()
                callback()
            }
        })
    }

    fun updateSettingsObject(userSettings: UserSettingsDataModel){
        currentUserSettings = userSettings
        AppConfig.saveString(USER_SETTINGS, Gson().toJson(currentUserSettings))
    }

    fun getUserSettings(): UserSettingsDataModel?{
        if(currentUserSettings != null) return currentUserSettings!!
        // If nothing is stored, Gson returns null and the !! throws; the catch turns that into a
        // null result.
        try{
            val json = AppConfig.getString(USER_SETTINGS)
            currentUserSettings = Gson().fromJson(json, UserSettingsDataModel::class.java)
            return currentUserSettings!!
        } catch (e: Exception){}
        return null
    }

    fun getCurrentKit(): KitDataModel? {
        if(currentKit!=null) return currentKit
        try{
            val json = AppConfig.getString(CURRENT_KIT)
            currentKit = Gson().fromJson(json, KitDataModel::class.java)
            return currentKit
        } catch (e: Exception){}
        return null
    }

    /**
     * Exceptions are printed, not rethrown, so on failure the previously cached kit stays in
     * place.
     */
    suspend fun updateLocalKit(kitVersion: String){
        try {
            val json = API.instance().getKit(kitVersion)
            json?.let {
                currentKit = Gson().fromJson(it.get("kit"), KitDataModel::class.java)
                AppConfig.saveString(CURRENT_KIT, Gson().toJson(currentKit))
            }
        } catch(e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * A cached tube set is returned without a network call. The callback may receive null if the
     * request fails.
     */
    fun getTubeSet(callback: ((TubeSetDataModel?) -> Unit)?){
        if(currentTubeSet!=null){
            callback?.invoke(currentTubeSet)
        }else{
            requestTubeSetFromServer{
                callback?.invoke(it)
            }
        }
    }

    fun requestTubeSetFromServer(callback: ((TubeSetDataModel?) ->Unit)?){
        val url = "https://" + AppConfig.getStringByPath("colorsBaseUrl") + "/tubeset/" + currentKit!!.tubeSet
        // When the kit's tubeSet is empty, no request is made and the callback receives null.
        if(currentKit!!.tubeSet != "") {
            API.instance().getAllTubes(url).enqueue(
                object : Callback<TubeSetDataModel?> {
                    override fun onFailure(call: Call<TubeSetDataModel?>, t: Throwable) {
                        Log.w("UserSettingsDataModel", t.message ?:"")
                        callback?.invoke(null)
                    }

                    override fun onResponse(call: Call<TubeSetDataModel?>, response: Response<TubeSetDataModel?>) {
                        // A non-success status or an empty body yields null and leaves the cached
                        // tube set unchanged.
                        if(!response.isSuccessful || response.body() == null){
                            callback?.invoke(null)
                        }else {
                            response.body()?.let{
                                currentTubeSet = it
                                callback?.invoke(it)
                            }
                        }
                    }

                })
        } else {
            callback?.invoke(null)
        }
    }

    /**
     * Searches the kit colours in order and returns the name of the first whose id matches. For
     * example, an id "T1" with name "Red" gives "Red". Returns "" when there is no kit or no
     * match.
     */
    fun getKitColorForTubeName(tubeName: String): String{
        currentKit?.colors?.let{
            it.forEach{
                if(it.id == tubeName) return it.name
            }
        }
        return ""
    }

    private const val CURRENT_KIT = "current_kit"
    internal const val USER_SETTINGS = "user_settings"
}
