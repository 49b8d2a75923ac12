package com.solroro.studio.utils

import android.util.Log

/**
 * Fails loudly in developer mode, so a missing case is seen early; otherwise only logs it.
 */
fun throwOrLog(tag: String, message: String) {
    if (Globals.devMode) throw IllegalStateException("$tag: $message")
    Log.e(tag, message)
}
