package com.solroro.studio.utils

interface ImageUploadCallback {
    /**
     * progress update
     */
    fun onProgressUpdate(percentage: Int)

    /**
     * callback of succeeded
     */
    fun onSuccess(message: String?) {}

    /**
     * callback of error
     */
    fun onError(message: String?) {}
}
