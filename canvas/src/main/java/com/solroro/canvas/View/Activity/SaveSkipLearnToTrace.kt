/*
 * Sends a settings update to the server. Only if that call does not throw does it set
 * skipLearnToTrace on the locally stored user settings.
 */
package com.solroro.canvas.View.Activity

import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.Utils.Networking.API
import com.google.gson.JsonObject

internal suspend fun saveSkipLearnToTrace(tempBody: JsonObject) {
    try {
        API.instance().updateSettings(tempBody)
    } catch (e: Exception) {
        e.printStackTrace()
        // Returning here leaves the local flag unchanged when the server update fails.
        return
    }

    try {
        val tempUserSettings = UserSettingsModel.getUserSettings()
        if (tempUserSettings != null) {
            tempUserSettings.skipLearnToTrace = true
            UserSettingsModel.updateSettingsObject(tempUserSettings)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

}
