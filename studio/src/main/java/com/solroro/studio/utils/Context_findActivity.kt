/*
 * Walks the ContextWrapper chain through baseContext until it finds a ComponentActivity, returning
 * null when the chain ends without one.
 */
package com.solroro.studio.utils

import android.content.Context
import android.content.ContextWrapper

import androidx.activity.ComponentActivity

fun Context.findActivity(): ComponentActivity? {
    if (this is ComponentActivity) return this
    return if (this is ContextWrapper) baseContext.findActivity() else null
}
