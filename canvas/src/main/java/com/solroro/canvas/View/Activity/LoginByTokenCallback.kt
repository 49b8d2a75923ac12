/*
 * A Retrofit callback for token login that reports a single Boolean to the listener. Failures that
 * reach onFailure report false.
 */
package com.solroro.canvas.View.Activity

import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.NetworkManager
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginByTokenCallback(
    private val listener: (finish: Boolean) -> Unit
) : Callback<JsonObject> {
    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        listener.invoke(false)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        // On success, the body is saved as user data and a non-empty token is copied to AppConfig.
        // The listener gets true, or false if the body is missing or saving throws.
        if (response.isSuccessful) {
            val json = response.body()?.toString()
            if (json != null)
                try {
                    val data = AppConfig.saveUserData(json)
                    if (data != null && data.token != null && data.token != "") {
                        AppConfig.token = data.token!!
                    }
                    listener.invoke(response.isSuccessful)
                } catch (e: Exception) {
                    listener.invoke(false)
                }
            else listener.invoke(false)
        } else if (response.body()?.toString() == NetworkManager.NETWORK_ERROR) {
            listener.invoke(true)
        } else {
            if (response.code() / 100 == 4) {
                listener.invoke(false)
            } else {
                listener.invoke(true)
            }
        }
    }
}
