/*
 * Reports to the view model, for every window layout emitted, whether the device counts as
 * unfolded.
 */
package com.solroro.studio.solroroApp

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker

internal suspend fun SolroroAppScreen.observeFoldableState() {
    WindowInfoTracker.getOrCreate(this).windowLayoutInfo(this).collect { info ->
        val folding = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
        val swDp = resources.configuration.smallestScreenWidthDp
        val isFlat = folding?.state == FoldingFeature.State.FLAT
        val isHalf = folding?.state == FoldingFeature.State.HALF_OPENED
        // Large screens with a flat or half-opened hinge count as unfolded
        viewModel.onFoldFeatureChange(swDp >= 600f && (isFlat || isHalf))
    }
}
