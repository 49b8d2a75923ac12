/*
 * Stand-in for the Intercom SDK's SimpleTextWatcher (see Intercom.kt): a TextWatcher whose three
 * methods do nothing, so subclasses override only the ones they need.
 */
package io.intercom.android.sdk.utilities

import android.text.Editable
import android.text.TextWatcher

open class SimpleTextWatcher : TextWatcher {
	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

	override fun afterTextChanged(s: Editable?) {}
}
