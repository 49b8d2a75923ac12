/*
 * A click handler that forwards each call to the state's onLineHeightClick.
 */
package com.solroro.studio.components.textEditor

class TextEditorLineHeightClick(private val state: TextEditorState) : () -> Unit {
    override fun invoke(): Unit = state.onLineHeightClick()
}
