/*
 * Wraps an optional click callback as a no-argument function that runs it only while the
 * visibility state reads true, with no enabled check.
 */
package com.solroro.studio.screens.creation.components.creationTrace

import androidx.compose.runtime.State

class RecordButtonClick(
    private val onClick: (() -> Unit)?,
    private val visible: State<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        handleClick()
    }

    fun handleClick() {
        if (!visible.value) return
        onClick?.invoke()
    }
}
