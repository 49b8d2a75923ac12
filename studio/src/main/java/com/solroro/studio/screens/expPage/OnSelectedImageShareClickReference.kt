/*
 * Wraps the view model's share handler as a (Uri, String) function, forwarding both arguments
 * unchanged.
 */
package com.solroro.studio.screens.expPage

import android.net.Uri

internal class OnSelectedImageShareClickReference(
    private val viewModel: ExpPageViewModel,
) : (Uri, String) -> Unit {
    override fun invoke(uri: Uri, origin: String) {
        viewModel.onSelectedImageShareClick(uri, origin)
    }
}
