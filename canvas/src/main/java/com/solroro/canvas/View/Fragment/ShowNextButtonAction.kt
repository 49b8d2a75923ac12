/*
 * Serializable end action for the player fragment: it looks up the SlideViewerFragment by tag
 * through the activity's fragment manager and asks it to show its next button, and it does nothing
 * when the fragment is not found.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment
import java.io.Serializable

internal object ShowNextButtonAction : (androidx.fragment.app.Fragment) -> Unit, Serializable {

    override fun invoke(findFragment: Fragment) {
        val fragment = findFragment.activity?.supportFragmentManager?.findFragmentByTag(SlideViewerFragment.TAG)

        if (fragment is SlideViewerFragment) {
            fragment.showNextButton()
        }
    }
}
