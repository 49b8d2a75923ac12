/*
 * Wraps an arbitrary callback as a function value whose invoke simply calls it.
 */
package com.solroro.studio.components.space

private class VisitExperienceOverlayClick(private val onClick : () -> Unit) : () -> Unit {
    override fun invoke() {
        onClick.invoke()
    }
}
