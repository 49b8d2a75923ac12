/*
 * Keeps a fixed nickname prefix at the start of an EditText and reports each edit to a callback.
 * After every change it checks that the text still starts with nickName. If it doesn't, it puts
 * back the prefix alone, with span over it. Then it passes on the full text and the text after the
 * prefix.
 */
package com.solroro.studio.ui

import android.text.Editable
import android.text.style.ReplacementSpan
import android.util.Log
import android.widget.EditText
import io.intercom.android.sdk.utilities.SimpleTextWatcher

class TextListener(
    val span: ReplacementSpan,
    val onTextChange: (String, String) -> Unit,
) :
    SimpleTextWatcher() {
    /**
     * Must be set before edits are reported. While it is null, afterTextChanged does nothing and
     * onTextChange is never called.
     */
    var editText: EditText? = null
    var nickName = ""

    override fun afterTextChanged(s: Editable?) {
        editText?.let {
            Log.v("Edit_Text_TAG", "afterTextChanged, nickname: $nickName")
            // Keep the nickname prefix in place if the user edited into it
            if (!s.toString().startsWith(nickName)) {
                // Anything typed after the prefix in the same edit is dropped too. The field ends
                // up holding only nickName, with the cursor just after it.
                it.setText(nickName)
                it.editableText.setSpan(span, 0, nickName.length, 0)
                it.setSelection(nickName.length)
            }

            // This reads the field itself, not s, so after a reset it gives an empty string. For
            // example, nickName "@Ann " and text "@Ann hi" gives "hi".
            val text = it.text.toString().run {
                if (nickName != "") {
                    substring(nickName.length)
                } else {
                    this
                }
            }
            // The callback gets the full text first and the text without the prefix second.
            onTextChange(it.text.toString(), text)
        }

    }

}
