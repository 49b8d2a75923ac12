/*
 * Lets callers ask a fragment to preview a picture by URI or to start a slideshow.
 */
package com.solroro.canvas.Contracts

import android.view.View

interface IExpFragment {
    fun showPicPreview(view: View, uri: String)
    fun runSlideShow(id: String)
}
