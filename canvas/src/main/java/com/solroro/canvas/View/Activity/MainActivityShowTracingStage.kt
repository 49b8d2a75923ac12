/*
 * Routes a MainActivity host onward when the third flag is false: true shows the base layer stage,
 * false opens tracing with false.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowTracingStage : (Fragment, Boolean, Boolean) -> Unit, java.io.Serializable {

    override fun invoke(p1: Fragment, p2: Boolean, p3: Boolean) {
        // A detached fragment or non-MainActivity host leaves everything unchanged.
        p1.activity?.let { act ->
            if (act is MainActivity && !p3) {
                if (p2) {
                    act.showBaseLayerStage(true)
                } else {
                    act.goToTracingFragment(false)
                }
            }
        }
    }
}
