/*
 * A TextWatcher whose three callbacks default to doing nothing, so an implementation overrides
 * only the one it needs.
 */
package com.solroro.canvas.Utils.CustomListener

import android.text.Editable
import android.text.TextWatcher

interface ISimpleTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {}
}
