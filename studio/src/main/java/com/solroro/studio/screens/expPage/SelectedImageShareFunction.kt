/*
 * Passes the chosen image Uri unchanged to the view model's share handler.
 */
package com.solroro.studio.screens.expPage

import android.net.Uri

private class SelectedImageShareFunction(private val viewModel: ExpPageViewModel): (Uri) -> Unit {
    override fun invoke(it: Uri) {
        viewModel.onSelectedImageShareClick(it)
    }
}
