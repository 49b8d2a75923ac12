/*
 * Fragment callback whose invoke ignores its argument and performs no action.
 */
package com.solroro.canvas.View.Activity

import androidx.fragment.app.Fragment

object MainActivityShowErrorMessageBox : (Fragment) -> Unit {
    override fun invoke(p1: Fragment) {
    }
}
