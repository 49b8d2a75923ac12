/*
 * Function object that forwards each call to the wrapped grid click callback.
 */
package com.solroro.studio.screens.browse

private class GridItemClickAdapter(
    private val onClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onClick.invoke()
    }
}
