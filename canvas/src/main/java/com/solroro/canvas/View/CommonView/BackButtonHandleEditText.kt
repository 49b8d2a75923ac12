/*
 * Lets a host handle the Back key while this field has focus, before the soft keyboard sees it;
 * with no listener set, Back behaves as usual.
 */
package com.solroro.canvas.View.CommonView

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

class BackButtonHandleEditText : AppCompatEditText {
    var backPressListener: (() -> Unit)? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && keyCode == KeyEvent.KEYCODE_BACK && event.action === KeyEvent.ACTION_UP) {
            // Only key-up fires the listener, and returning true consumes the key so the keyboard
            // does not react to it.
            return if (backPressListener == null)
                false
            else {
                backPressListener?.invoke()
                true
            }
        }
        return false
    }
}
