/*
 * Action that opens the saved-items screen on the fragment.
 */
package com.solroro.canvas.View.Fragment

private class BtnSavedItemsCallbackAction(
    private val fragment: FineTunePPFragment
) : () -> Unit {
    override fun invoke() {
        fragment.showSavedItemsFragment()
    }
}
