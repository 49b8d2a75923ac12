/*
 * Lets a dialog replace its back handling: a set listener runs instead of the default dismissal.
 */
package com.solroro.canvas.View.Dialog

import android.app.Dialog
import android.content.Context

class CustomDialog(context: Context, themeId: Int) : Dialog(context, themeId) {
    var backPressListener: (() -> Unit)? = null

    override fun onBackPressed() {
        backPressListener?.invoke() ?: super.onBackPressed()
    }
}
