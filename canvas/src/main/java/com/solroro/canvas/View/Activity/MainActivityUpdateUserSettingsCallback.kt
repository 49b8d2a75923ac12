/*
 * Retrofit callback for a project fetch: stores the fetched project on MainActivity and in
 * AppConfig, then runs the optional completion callback. That callback runs after both success and
 * failure.
 */
package com.solroro.canvas.View.Activity

import com.solroro.canvas.Model.DataModels.ProjectDataModel
import com.solroro.canvas.Utils.AppConfig

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivityUpdateUserSettingsCallback(private val callback: (() -> Unit)?, private val activity: MainActivity) :
    Callback<ProjectDataModel> {
    /**
     * On failure the activity's and AppConfig's projects are left unchanged.
     */
    override fun onFailure(call: Call<ProjectDataModel>, t: Throwable) {
        t.printStackTrace()
        callback?.let { it() }
    }

    override fun onResponse(call: Call<ProjectDataModel>, response: Response<ProjectDataModel>) {
        // An unsuccessful response has no body, so currentProject becomes null while AppConfig
        // keeps its previous project.
        val model = response.body()
        activity.currentProject = model?.project
        // Only a loaded project is stored in the app config
        activity.currentProject?.let { AppConfig.currentProject = it }
        callback?.let { it() }
    }
}
