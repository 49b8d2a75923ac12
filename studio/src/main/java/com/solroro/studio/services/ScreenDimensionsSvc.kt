package com.solroro.studio.services

import android.content.Context

class ScreenDimensionsSvc(val context: Context) {
    // Read on every call, so a rotation or fold change is seen at once. In pixels.
    val screenWidth: Float get() = context.resources.displayMetrics.widthPixels.toFloat()
}
