/*
 * Passes a fragment's login result to onLoginFinish when its host is MainActivity; otherwise it
 * does nothing.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

internal object LoginFinishCallback : (Fragment, Boolean) -> Unit {
    override fun invoke(f: Fragment, b: Boolean) {
        val activity = f.activity
        if (activity is MainActivity) {
            activity.onLoginFinish(b)
        }
    }
}
