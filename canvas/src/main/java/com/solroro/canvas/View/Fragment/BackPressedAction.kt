/*
 * Serializable back action: it finds the SlideViewerFragment by tag in the activity's fragment
 * manager and forwards the back press to it, and it is silently ignored when no such fragment
 * exists.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment
import java.io.Serializable

internal object BackPressedAction : (androidx.fragment.app.Fragment) -> Unit, Serializable {

    override fun invoke(findFragment: Fragment) {
        val fragment = findFragment.activity?.supportFragmentManager?.findFragmentByTag(SlideViewerFragment.TAG)

        if (fragment is SlideViewerFragment) {
            fragment.onBackPressed()
        }
    }
}
