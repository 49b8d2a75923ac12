/*
 * Holds four immutable settings: a corner count, a snapping flag and two thresholds.
 */
package com.solroro.studio.components.arCameraView.models

data class ARDetectionParams(
    val minCorners: Int,
    val snapToCorners: Boolean,
    val minCornerDiffThreshold: Int,
    val minCornersMovedThreshold: Int
)
