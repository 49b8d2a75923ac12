/*
 * When isAnimFinished is false, this sends the fragment's MainActivity to goToExpFeed if
 * isBackButton is true and to showTracingStage otherwise. Any other host is ignored.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

internal object BaseLayerStageCallback: (Fragment, Boolean, Boolean) -> Unit, java.io.Serializable {
    override fun invoke(fragment: Fragment, isBackButton: Boolean, isAnimFinished: Boolean) {
        val activity = fragment.activity
        if (activity is MainActivity && !isAnimFinished) {
            if (isBackButton) {
                activity.goToExpFeed()
            } else {
                activity.showTracingStage()
            }
        }
    }
}
