/*
 * Puts the cursor at the end of the field's text once each time the keyboard goes from hidden to
 * visible.
 */
package com.solroro.studio.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// Moves the cursor to the end of the text when the keyboard has just become visible
internal fun syncTextFieldWithIme(
    imeVisible: Boolean,
    lastKeyboardVisibleState: MutableState<Boolean>,
    textFieldValueState: MutableState<TextFieldValue>
) {
    if (imeVisible && !lastKeyboardVisibleState.value) {
        textFieldValueState.value = textFieldValueState.value.copy(
            selection = TextRange(textFieldValueState.value.text.length),
        )
    }
    // This is stored on every call, so only the hidden-to-visible edge moves the cursor, not a
    // keyboard that stays open.
    lastKeyboardVisibleState.value = imeVisible
}
