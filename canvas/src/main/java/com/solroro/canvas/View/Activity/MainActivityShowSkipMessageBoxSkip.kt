/*
 * Asks the host MainActivity to skip learn-to-trace; other or null activities are ignored.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowSkipMessageBoxSkip : (Fragment) -> Unit {
    override fun invoke(p1: Fragment) {
        if (p1.activity is MainActivity) {
            (p1.activity as MainActivity).skipLearnToTrace()
        }
    }
}
