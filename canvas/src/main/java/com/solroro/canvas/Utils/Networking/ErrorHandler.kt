/*
 * Contract for handling an error message string and returning a Boolean result.
 */
package com.solroro.canvas.Utils.Networking

interface ErrorHandler {
    fun handleError(errorString: String): Boolean
}
