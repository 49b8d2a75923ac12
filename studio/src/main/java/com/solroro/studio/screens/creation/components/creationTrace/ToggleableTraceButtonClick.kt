/*
 * Wraps an optional click callback as a no-argument function that runs it only while the
 * visibility state reads true and the fixed enabled flag is set.
 */
package com.solroro.studio.screens.creation.components.creationTrace

import androidx.compose.runtime.State

class ToggleableTraceButtonClick(
    private val enabled: Boolean,
    private val onClick: (() -> Unit)?,
    private val visible: State<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        handleClick()
    }

    fun handleClick() {
        if (!visible.value) return
        if (!enabled) return
        onClick?.invoke()
    }
}
