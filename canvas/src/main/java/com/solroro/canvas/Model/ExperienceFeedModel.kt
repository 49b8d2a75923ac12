/*
 * Loads an experience feed and reports it as a success flag plus the parsed feed. In event-login
 * mode with an event code, it first checks the event on a background coroutine. If that check
 * throws or returns null, it clears the event flags in AppConfig, and it then loads the feed in
 * every case. One isLoading flag, shared by loadFeed and loadPart, drops overlapping requests.
 * reload goes through loadFeed, so it is dropped too while a load is running.
 */
package com.solroro.canvas.Model

import com.solroro.canvas.Contracts.IExperienceFeedContract
import com.solroro.canvas.Model.DataModels.ErrorResponseDataModel
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.API
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExperienceFeedModel : IExperienceFeedContract.IModel {
    override fun loadFeed(feedId: String, callback: (Boolean, ExperienceFeedDataModel.FeedDataModel?) -> Unit) {
        if (isLoading) return
        isLoading = true
        if (AppConfig.isEventLogin && AppConfig.eventCode != ""){
            // The finally block makes loadPart run even if the event check or the flag reset
            // throws, so the isLoading flag is still reset by the network callback.
            GlobalScope.launch {
                try {
                    val ev = try {
                        API.instance().checkEvent(AppConfig.eventCode, AppConfig.kitVersion, true)
                    }catch (_: Exception){
                        AppConfig.isEventLogin = false
                        AppConfig.isEventFeed = false
                        AppConfig.eventFeedId = ""
                    }
                    if (ev == null){
                        AppConfig.isEventLogin = false
                        AppConfig.isEventFeed = false
                        AppConfig.eventFeedId = ""
                    }
                } finally {
                    loadPart(feedId, callback)
                }
            }
        } else {
            loadPart(feedId, callback)
        }
    }


    var isLoading: Boolean = false

    override fun reload(feedId: String, callback: (Boolean, ExperienceFeedDataModel.FeedDataModel?) -> Unit) {
        loadFeed(feedId) { ok, model ->
            callback(ok, model)
        }
    }

    override var isMainHomeFeed: Boolean = false



    fun loadPart(feedId: String, callback: (Boolean, ExperienceFeedDataModel.FeedDataModel?) -> Unit){
        var currentFeedId = feedId
        // An empty id on the main home feed becomes "home"; an empty id on any other feed is sent
        // as it is.
        if (currentFeedId == "" && isMainHomeFeed){
            currentFeedId = "home"
        }
        API.instance().getExperienceFeed(currentFeedId).enqueue(object : Callback<JsonObject>{
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                callback(false, null)
                isLoading = false
            }

            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                if (response.isSuccessful){
                    try {
                        // The body is turned back into a string and parsed into the feed model. A
                        // parse error and a missing feed both report (false, null).
                        val feedModel: ExperienceFeedDataModel? = Gson().fromJson(response.body().toString(), ExperienceFeedDataModel::class.java)
                        if (feedModel?.feed != null)
                            callback(true, feedModel.feed)
                        else
                            callback(false, null)
                    }catch (_: Exception) {
                        callback(false, null)
                    }
                } else {
                    // Every error response reports (false, null). The guard keeps a malformed
                    // error body from skipping the isLoading reset below.
                    try {
                        val error: ErrorResponseDataModel? =
                            Gson().fromJson(response.errorBody()?.string(), ErrorResponseDataModel::class.java)
                        callback(false, null)
                    }catch (_: Exception) {
                        callback(false, null)
                    }
                }
                // Reset after the callback on every response path, so the next load can start.
                isLoading = false
            }

        })
    }
}
