/*
 * Activates a box by sending a code and product to the API and reporting the outcome through two
 * listeners. On a successful response with a body, the "box" object is parsed into BoxData and
 * stored in AppConfig.currentBox before the success listener runs, so the listener can already
 * read it. Every other outcome calls the fail listener, which gets a parsed error model only when
 * the server sent an error body.
 */
package com.solroro.canvas.Model

import com.solroro.canvas.Contracts.IBoxActivationContract
import com.solroro.canvas.Model.DataModels.BoxData
import com.solroro.canvas.Model.DataModels.ErrorResponseDataModel
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.API
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BoxActivationModel : IBoxActivationContract.IModel{
    override fun activateBox(code: String, product: String, successListener: () -> Unit, failListener: (ErrorResponseDataModel?) -> Unit, forced: Boolean) {
        API.instance().activateBox(code, product, forced).enqueue(object : Callback<JsonObject>{
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                // Transport failures carry no server error detail, so the listener gets null.
                failListener(null)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful){
                    if (response.body() != null){
                        val boxData: BoxData? =
                            Gson().fromJson(response.body()!!.get("box"), BoxData::class.java)
                        AppConfig.currentBox = boxData
                        successListener()
                    } else {
                        failListener(null)
                    }
                } else {
                    if (response.errorBody() != null){
                        val data: ErrorResponseDataModel? =
                            Gson().fromJson(response.errorBody()?.string(), ErrorResponseDataModel::class.java)
                        failListener(data)
                    } else {
                        failListener(null)
                    }
                }
            }

        })
    }
}
