/*
 * Function object that forwards each call to the wrapped selection callback.
 */
package com.solroro.studio.screens.browse

private class OnSelectedAdapter(
    private val onSelected: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSelected.invoke()
    }

}
