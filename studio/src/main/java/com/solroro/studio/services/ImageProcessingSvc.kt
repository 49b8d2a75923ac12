package com.solroro.studio.services

import android.content.Context
import android.graphics.Bitmap

class ImageProcessingSvc(val context: Context) {
    /**
     * Blurring the background needs the subject told apart from it, and no segmentation engine is
     * part of this build: null means no blurred version, so the editor offers no background
     * option.
     */
    fun blurBackgroundStrong(bitmap: Bitmap): Bitmap? = null
}
