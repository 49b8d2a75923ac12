/*
 * Bundles immutable timelapse recording settings with defaults, so callers override only the
 * fields they need.
 */
package com.solroro.studio.components.arCameraView.models

data class TimelapseParams(
    val isTimelapseEnabled: Boolean = true,
    val timelapseFps: Int = 30,
    val timelapseFrequency: Int = 1,
    val lastFrameDuration: Double = 2.0,
    val minRecordDuration: Int = 30,
    val bitrate: Int = 5_000_000
)
