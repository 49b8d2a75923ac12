/*
 * After login, this refreshes the locally stored kit and then decides where the main screen goes.
 * If the settings name a current project, it fetches that project from the server, copies locally
 * saved progress onto it and stores it. Otherwise it tries the locally cached project. Whenever
 * checkLocalProject returns false, the fetch fails or no settings exist, it calls checkLastState
 * when preferLastState is true and goToExpFeed otherwise. In the network branch the function
 * returns before any of this is decided, because the choice happens later in the Retrofit
 * callback.
 */
package com.solroro.canvas.View.Activity

import com.solroro.canvas.Model.DataModels.ProjectDataModel
import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.API
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal suspend fun MainActivity.checkProjectAfterLogin(kitVersion: Ref.ObjectRef<String>, preferLastState: Boolean) {
    try {
        // A failure to update the kit is only logged, so project routing still goes ahead.
        UserSettingsModel.updateLocalKit(kitVersion.element)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    val tempModel = UserSettingsModel.getUserSettings()

    if (tempModel != null) {
        if (!tempModel.currentProject.isNullOrEmpty()) {
            val projectCall = API.instance()
                    .getProjectById(tempModel.currentProject!!)
            // enqueue runs the request asynchronously, so this function has already returned when
            // onFailure or onResponse runs.
            projectCall.enqueue(object : Callback<ProjectDataModel> {
                override fun onFailure(call: Call<ProjectDataModel>, t: Throwable) {
                    t.printStackTrace()
                    if (preferLastState) {
                        checkLastState()
                    } else {
                        goToExpFeed()
                    }
                }

                override fun onResponse(call: Call<ProjectDataModel>, response: Response<ProjectDataModel>) {
                    val tempRoomLocalModel = AppConfig.getCurrentProject()
                    // An unsuccessful response has no body, so currentProject becomes null here
                    // and checkLocalProject receives an empty id below.
                    currentProject = response.body()?.project
                    // Keep the locally saved progress on the project loaded from the server
                    if (tempRoomLocalModel != null && tempRoomLocalModel.id == currentProject?.id) {
                        currentProject?.metadata?.lastTimelapseId = tempRoomLocalModel.metadata?.lastTimelapseId ?: ""
                        currentProject?.metadata?.currentSlideIdx = tempRoomLocalModel.metadata?.currentSlideIdx ?: 1
                        currentProject?.metadata?.visitedSlides = tempRoomLocalModel.metadata?.visitedSlides ?: ArrayList()
                    }
                    if (currentProject != null) {
                        AppConfig.setCurrentProject(currentProject!!)
                    }
                    if (!checkLocalProject(currentProject?.id ?: "")) {
                        if (preferLastState) {
                            checkLastState()
                        } else {
                            goToExpFeed()
                        }
                    }
                }
            })
        } else {
            val tempCurrentProject = AppConfig.getCurrentProject()
            if (!checkLocalProject(tempCurrentProject?.id ?: "")) {
                // The cached project is cleared only when checkLocalProject rejects it, just
                // before falling back.
                AppConfig.clearCurrentProject()
                if (preferLastState) {
                    checkLastState()
                } else {
                    goToExpFeed()
                }
            }
        }
    } else if (preferLastState) {
        checkLastState()
    } else {
        goToExpFeed()
    }
}
