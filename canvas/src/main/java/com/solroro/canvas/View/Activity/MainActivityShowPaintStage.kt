/*
 * Routes a MainActivity host onward when isAnimFinished is false: a true isBackButton opens
 * tracing, false marks the project completed.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowPaintStage : (Fragment, Boolean, Boolean) -> Unit, java.io.Serializable {

    override fun invoke(fragment: Fragment, isBackButton: Boolean, isAnimFinished: Boolean) {
        // A detached fragment or non-MainActivity host leaves everything unchanged.
        fragment.activity?.let { act ->
            if (act is MainActivity && !isAnimFinished) {
                if (isBackButton) {
                    act.goToTracingFragment(true)
                } else {
                    act.markProjectAsCompleted()
                }
            }
        }
    }
}
