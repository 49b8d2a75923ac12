/*
 * Refreshes the view model's versionStatus and only then completes app startup.
 */
package com.solroro.studio.solroroApp

private class VersionStatusCheck(
    private val viewModel: SolroroAppViewModel,
) {
    suspend operator fun invoke() {
        viewModel.versionStatus = viewModel.checkVersionExpired()

        viewModel.completeAppStartup()
    }
}
