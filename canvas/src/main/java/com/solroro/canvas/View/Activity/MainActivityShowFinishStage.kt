/*
 * Moves a MainActivity host to the paint stage only when isBackButton is true and isAnimFinished
 * is false.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowFinishStage : (Fragment, Boolean, Boolean) -> Unit, java.io.Serializable {
    override fun invoke(fragment: Fragment, isBackButton: Boolean, isAnimFinished: Boolean) {
        fragment.activity?.let { act ->
            if (act is MainActivity && !isAnimFinished && isBackButton) {
                act.showPaintStage(true)
            }
        }
    }
}
