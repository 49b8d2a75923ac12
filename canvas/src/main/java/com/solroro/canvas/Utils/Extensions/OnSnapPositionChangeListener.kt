/*
 * Callback that receives the new snap position whenever it changes.
 */
package com.solroro.canvas.Utils.Extensions

interface OnSnapPositionChangeListener {
    /**
     * Fires when snap position has changed
     *
     * @param position snap position
     */
    fun onSnapPositionChange(position: Int)
}
