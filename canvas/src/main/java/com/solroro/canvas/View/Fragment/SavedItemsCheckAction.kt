/*
 * Child-fragment action that checks the last configuration for an id through the parent's
 * presenter.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

/**
 * Skipped unless the parent is a FineTunePPFragment that has a presenter.
 */
internal val SavedItemsCheckAction: (Fragment, String) -> Unit = { fragment, id ->
    (fragment.parentFragment as? FineTunePPFragment)?.presenter?.checkLastConfiguration(id)
}
