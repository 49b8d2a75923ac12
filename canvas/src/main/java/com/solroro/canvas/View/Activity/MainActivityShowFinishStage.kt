/*
 * Moves a MainActivity host to the paint stage only when the second flag is true and the third
 * false.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowFinishStage : (Fragment, Boolean, Boolean) -> Unit, java.io.Serializable {
    override fun invoke(p1: Fragment, p2: Boolean, p3: Boolean) {
        p1.activity?.let { act ->
            if (act is MainActivity && !p3 && p2) {
                act.showPaintStage(true)
            }
        }
    }
}
