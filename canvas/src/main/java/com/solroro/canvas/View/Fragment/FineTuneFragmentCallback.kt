/*
 * Hands fine-tuned outline, image and original image URLs to the experience page found by tag,
 * which creates a project from them; the last two arguments are always empty strings.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment

// FineTuneFragmentCallback: creates a project on the experience page from the fine-tuned images
internal object FineTuneFragmentCallback : (Fragment, String, String, String) -> Unit, java.io.Serializable {
    override fun invoke(fragment: Fragment, outlineUrl: String, imageUrl: String, originalImageUrl: String) {
        val pageFragment = fragment.activity?.supportFragmentManager?.findFragmentByTag(ExpPageFragment.TAG)
        if (pageFragment is ExpPageFragment) {
            pageFragment.createProject(outlineUrl, imageUrl, originalImageUrl, "", "")
        }
    }
}
