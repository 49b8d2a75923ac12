/*
 * Adapts the landscape AR camera view's marker-position update into a no-argument callback.
 */
package com.solroro.canvas.View.Layout

/** Updates the marker position of the landscape AR camera view. */
private class ProcessFrameMarkerUpdate(
    private val landscape: ARCameraViewLandscape
) : () -> Unit {
    override fun invoke() {
        landscape.updateMarkerPosition()
    }
}
