/*
 * Wraps a recalibration step as a callback: it restarts the landscape view's detector only when no
 * removal message is shown, then always flags the next detection as first and resumes detection.
 */
package com.solroro.canvas.View.Layout

import android.util.Log

/** Restarts the detector unless [showRemovedMessage] is set, then resumes detection. */
private class RecalibrateResume(
    private val showRemovedMessage: Boolean,
    private val landscape: ARCameraViewLandscape
) : () -> Unit {
    override fun invoke() {
        if (!showRemovedMessage) {
            landscape.restartDetector()
            Log.w(landscape.TAG, "RECALIBRATE: detector restarted")
        }
        landscape.isFirstDetect = true
        landscape.resumeDetection()
        Log.w(landscape.TAG, "RECALIBRATE: detection resumed")
    }
}
