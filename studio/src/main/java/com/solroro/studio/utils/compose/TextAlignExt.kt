/*
 * Maps a nullable Compose TextAlign to an integer code, giving Left and Start one code and Right
 * and End another.
 */
package com.solroro.studio.utils.compose

import androidx.compose.ui.text.style.TextAlign
import com.solroro.studio.utils.throwOrLog

internal fun TextAlign?.toTextAlignment(): Int = when (this) {
    TextAlign.Left, TextAlign.Start -> 2
    TextAlign.Right, TextAlign.End -> 3
    TextAlign.Center -> 4
    null -> 0
    else -> {
        throwOrLog("Localization", "toTextAlignment isn't implemented for \"$this\"")
        0
    }
}
