/*
 * Gives fragments a callback that resets the landscape AR view's troubleshooting timer; with no
 * activity or no matching view, the null-checked chain does nothing.
 */
package com.solroro.canvas.View.Layout

import androidx.fragment.app.Fragment
import com.solroro.canvas.R

/**
 * Resets the troubleshooting timer of the landscape AR camera view found in the
 * fragment's activity, if there is one.
 */
private object ShowTroubleshootingMessage : (Fragment) -> Unit {
    override fun invoke(fragment: Fragment) {
        fragment.activity?.findViewById<ARCameraViewLandscape>(R.id.ar_camera_view_landscape)
            ?.resetTroubleshootingTimer()
    }
}
