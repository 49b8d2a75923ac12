/*
 * A completion callback that only writes a verbose "finished" line to the rate_app log.
 */
package com.solroro.canvas.View.Activity

import android.util.Log

internal object SlideViewerFinished : () -> Unit {
    override fun invoke() {
        Log.v("rate_app", "finished")
    }
}
