/*
 * Names one editor layer; its bitmap can be replaced, but its name cannot.
 */
package com.solroro.studio.screens.photoEditor

import android.graphics.Bitmap

data class PhotoEditorLayer(
    var bitmap: Bitmap,
    val name: String,
)
