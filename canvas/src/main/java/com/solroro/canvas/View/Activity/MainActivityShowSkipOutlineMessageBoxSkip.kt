/*
 * Asks the host MainActivity to skip the outline; other or null activities are ignored.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowSkipOutlineMessageBoxSkip : (Fragment) -> Unit {
    override fun invoke(p1: Fragment) {
        if (p1.activity is MainActivity) {
            (p1.activity as MainActivity).skipOutline()
        }
    }
}
