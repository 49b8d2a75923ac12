/*
 * A click handler that forwards each call to the state's onAlignClick.
 */
package com.solroro.studio.components.textEditor

class TextEditorAlignClick(private val state: TextEditorState) : () -> Unit {
    override fun invoke(): Unit = state.onAlignClick()
}
