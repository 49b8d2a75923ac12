/*
 * Handles the outcome of poster file generation: loading is always hidden first, then a non-null
 * file opens the share dialog and null shows the error box.
 */
package com.solroro.canvas.View.Fragment

import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import java.io.File

// PosterShareCallback: shows share dialog for the poster file, or an error if there is none
internal class PosterShareCallback(private val page: ExpPageFragment) : (File?) -> Unit {
    override fun invoke(file: File?) {
        (page.activity as MainActivity).hideLoading()
        if (file != null) {
            Utils.showDrawWithSolroroShareDialog(file, page.activity as MainActivity)
        } else {
            (page.activity as MainActivity).showErrorMessageBox()
        }
    }
}
