/*
 * Contract for fragments hosted by an activity that forwards back presses and toolbar setup to
 * them.
 */
package com.solroro.canvas.View.Fragment

interface BaseFragment {
    /**
     * Received on the fragment's onBackPressed invocation from the parent activity
     * */
    fun onBackPressed(): Boolean

    /**
     * Allows the fragment to configure the toolbar. Does nothing by default.
     * */
    fun configureToolBar(isFirstTime: Boolean) {}
}
