/*
 * When skip is false, this sends the fragment's MainActivity to goToExpFeed if b is true and to
 * showTracingStage otherwise. Any other host is ignored.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

internal object BaseLayerStageCallback: (Fragment, Boolean, Boolean) -> Unit, java.io.Serializable {
    override fun invoke(f: Fragment, b: Boolean, skip: Boolean) {
        val activity = f.activity
        if (activity is MainActivity && !skip) {
            if (b) {
                activity.goToExpFeed()
            } else {
                activity.showTracingStage()
            }
        }
    }
}
