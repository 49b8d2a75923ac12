/*
 * Nullable callbacks let callers trigger focus and text changes remotely.
 */
package com.solroro.studio.ui

class ComposeEditTextController {
    var requestFocus: (() -> Unit)? = null
    var clearFocus: (() -> Unit)? = null
    var setText: ((String) -> Unit)? = null
}
