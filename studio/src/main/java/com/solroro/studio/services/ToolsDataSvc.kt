/*
 * Fetches the paper backgrounds through the injected APISvc and wraps them in a ToolsModel whose
 * list and text fields are left empty.
 */
package com.solroro.studio.services

import com.solroro.studio.screens.expTools.model.ToolsModel
import com.solroro.studio.services.api.APISvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ToolsDataSvc : KoinComponent {
    private val apiSvc: APISvc by inject()

    /**
     * The paper backgrounds to print; throws when they can't be loaded.
     */
    suspend fun getToolsModel(): ToolsModel {
        // A null result from safeApiCall becomes an exception, so a returned model always carries
        // backgrounds.
        val backgrounds = apiSvc.safeApiCall { apiSvc.api.getPaperBackgrounds() }.result
            ?: throw Exception("paper backgrounds not loaded")
        return ToolsModel(emptyList(), backgrounds.toModel().backgrounds, "")
    }
}
