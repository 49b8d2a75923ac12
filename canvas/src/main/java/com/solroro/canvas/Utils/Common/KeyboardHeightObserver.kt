/*
 * Callback that receives the keyboard height together with an orientation value.
 */
package com.solroro.canvas.Utils.Common

interface KeyboardHeightObserver {
    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
