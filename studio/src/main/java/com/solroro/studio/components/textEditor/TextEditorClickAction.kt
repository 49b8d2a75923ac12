/*
 * Wraps any callback so that it can be passed on as a function object.
 */
package com.solroro.studio.components.textEditor

class TextEditorClickAction(private val onClick: () -> Unit) : () -> Unit {
    override fun invoke(): Unit = onClick()
}
