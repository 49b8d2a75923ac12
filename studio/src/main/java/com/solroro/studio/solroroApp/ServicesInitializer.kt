/*
 * Initializes app services in a fixed order, then stores the version check result on the view
 * model.
 */
package com.solroro.studio.solroroApp

import com.solroro.studio.services.LocalizationSvc

private class ServicesInitializer(
    private val viewModel: SolroroAppViewModel,
) {
    suspend operator fun invoke() {
        // Each call returns before the next starts, and any exception stops the remaining steps.
        viewModel.apiSvc.init()
        viewModel.eventsSvc.load()
        viewModel.authenticationSvc.tryLoginWithToken(true)
        viewModel.notificationsSvc.registerChannels()
        LocalizationSvc.load()
        viewModel.experimentsSvc.requestExperimentInfo()
        viewModel.versionStatus = viewModel.checkVersionExpired()
    }
}
