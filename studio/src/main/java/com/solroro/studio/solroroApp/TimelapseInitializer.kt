/*
 * Suspending wrapper that runs the view model's timelapse service initialization.
 */
package com.solroro.studio.solroroApp

private class TimelapseInitializer(
    private val viewModel: SolroroAppViewModel,
) {
    suspend operator fun invoke() {
        viewModel.timelapseSvc.init()
    }
}
