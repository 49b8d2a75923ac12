/*
 * Function object that forwards each call to the wrapped bookmark callback unchanged.
 */
package com.solroro.studio.screens.browse

private class BookmarkClickAdapter(
    private val onBookmarkButtonClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onBookmarkButtonClick.invoke()
    }
}
