/*
 * Routes a MainActivity host onward when the third flag is false: a true second flag opens
 * tracing, false marks the project completed.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowPaintStage : (Fragment, Boolean, Boolean) -> Unit, java.io.Serializable {

    override fun invoke(p1: Fragment, p2: Boolean, p3: Boolean) {
        // A detached fragment or non-MainActivity host leaves everything unchanged.
        p1.activity?.let { act ->
            if (act is MainActivity && !p3) {
                if (p2) {
                    act.goToTracingFragment(true)
                } else {
                    act.markProjectAsCompleted()
                }
            }
        }
    }
}
