/*
 * Passes text editor output to the experience page found by tag, dropping unsuccessful results;
 * onTextEditorResult receives the image URI first, then the outline URI.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

// TextEditorCallback: applies edited text result back to experience page
internal object TextEditorCallback : (Fragment, Boolean, String, String) -> Unit, java.io.Serializable {
    override fun invoke(fragment: Fragment, success: Boolean, outlineImageUri: String, imageUri: String) {
        val pageFragment = fragment.activity?.supportFragmentManager?.findFragmentByTag(ExpPageFragment.TAG)
        if (pageFragment is ExpPageFragment && success) {
            pageFragment.onTextEditorResult(imageUri, outlineImageUri)
        }
    }
}
