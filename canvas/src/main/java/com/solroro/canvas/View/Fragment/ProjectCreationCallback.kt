/*
 * Routes the result of project creation to the experience page held by the host activity: a
 * non-null Project goes to projectCreated, while null hides loading and shows the error box.
 */
package com.solroro.canvas.View.Fragment

import androidx.fragment.app.Fragment
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.View.Activity.MainActivity

// ProjectCreationCallback: passes the created Project to the experience page, or shows an error if creation failed
internal object ProjectCreationCallback : (Fragment, Project?) -> Unit {
    override fun invoke(fragment: Fragment, project: Project?) {
        // Takes the most recently added fragment carrying the page tag; if none is attached, both
        // branches do nothing.
        val pageFragment = fragment.activity?.supportFragmentManager
            ?.fragments?.lastOrNull { it.tag == ExpPageFragment.TAG }

        project?.let {
            if (pageFragment is ExpPageFragment) {
                pageFragment.projectCreated(it)
            }
        } ?: run {
            if (pageFragment is ExpPageFragment) {
                (pageFragment.activity as MainActivity).hideLoading()
                (pageFragment.activity as MainActivity).showErrorMessageBox()
            }
        }
    }
}
