/*
 * Asks the host MainActivity to rotate the app; other or null activities are ignored.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowOrientationMessageBoxRotate : (Fragment) -> Unit {
    override fun invoke(p1: Fragment) {
        if (p1.activity is MainActivity) {
            (p1.activity as MainActivity).rotateApp()
        }
    }
}
