/*
 * Pages through an experience's group members and fetches its related experiences.
 * loadGroupMembers keeps a running offset and a loading flag on the instance, so each call fetches
 * the next page and a call made while a request is in flight is dropped. loadRelatedItems keeps no
 * state and passes the response body, or null on failure, straight to its callback.
 */
package com.solroro.canvas.Model

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Model.DataModels.ExperiencesGalleryDataModel
import com.solroro.canvas.Model.DataModels.RelatedExperiencesDataModel
import com.solroro.canvas.Utils.Networking.API
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExpPageModel {
    var currentOffset = 0
    private var isLoading = false
    fun loadGroupMembers(expId: String, callback: (ArrayList<ExperienceFeedDataModel.Experience>) -> Unit){
        // A call made while a request is pending returns without ever invoking its callback.
        if (isLoading) return
        isLoading = true
        // the second parameter keeps its default value
        API.instance().getExpGroupMembers(expId, skip = currentOffset).enqueue(object : Callback<ExperiencesGalleryDataModel>{
            override fun onFailure(call: Call<ExperiencesGalleryDataModel>, t: Throwable) {
                isLoading = false
            }

            override fun onResponse(
                call: Call<ExperiencesGalleryDataModel>,
                response: Response<ExperiencesGalleryDataModel>
            ) {
                if (response.body() != null){
                    callback(ArrayList(response.body()!!.experiences!!.toMutableList()))
                    // The offset grows by the number of items received, for example from 0 to 20
                    // after a 20-item page, so the next call starts at item 20. A missing body
                    // leaves the offset unchanged and skips the callback.
                    currentOffset += response.body()!!.experiences!!.size
                }
                isLoading = false
            }

        })
    }

    fun loadRelatedItems(expId: String, callback: (RelatedExperiencesDataModel?) -> Unit){
        API.instance().getRelatedExperiences(expId).enqueue(object : Callback<RelatedExperiencesDataModel>{
            override fun onFailure(call: Call<RelatedExperiencesDataModel>, t: Throwable) {
                callback(null)
            }

            override fun onResponse(
                call: Call<RelatedExperiencesDataModel>,
                response: Response<RelatedExperiencesDataModel>
            ) {
                callback(response.body())
            }

        })
    }
}
