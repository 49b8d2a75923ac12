/*
 * Updates the local kit, reads user settings in a coroutine, then either fetches the current
 * project through MainActivityUpdateUserSettingsCallback or clears AppConfig's project. When
 * settings are null, the callback runs without fetching or clearing the project.
 */
package com.solroro.canvas.View.Activity

import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.API

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivityUpdateUserSettingsAndProject(private val callback: (() -> Unit)?, private val activity: MainActivity) :
    () -> Unit {
    override fun invoke() {
        // The kit version is read before launching, so the coroutine uses the call-time value.
        val kitVersion = AppConfig.kitVersion
        GlobalScope.launch {
            // A failed kit update is only logged; settings are still read afterwards.
            try {
                UserSettingsModel.updateLocalKit(kitVersion)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val us = UserSettingsModel.getUserSettings()
            if (us != null) {
                // A null or empty project id takes the clearing branch.
                if (us.currentProject != null && us.currentProject!!.isNotEmpty()) {
                    API.instance().getProjectById(us.currentProject!!)
                        .enqueue(MainActivityUpdateUserSettingsCallback(callback, activity))
                } else {
                    AppConfig.clearCurrentProject()
                    // This runs on a GlobalScope background thread, not the main thread.
                    callback?.let { it() }
                }
            } else {
                callback?.let { it() }
            }
        }
    }
}
