/*
 * Asks the host MainActivity to save its dev setting and log out; others are ignored.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowToggleEnvMessageBoxLogout : (Fragment) -> Unit {
    override fun invoke(p1: Fragment) {
        if (p1.activity is MainActivity) {
            (p1.activity as MainActivity).saveIsDevAndLogout()
        }
    }
}
