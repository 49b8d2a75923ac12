/*
 * Forwards the Int index to CreationViewModel.onTabChange as is, with no range check.
 */
package com.solroro.studio.screens.creation

internal class TabChangeReference(
    private val receiver: CreationViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        receiver.onTabChange(index)
    }
}
