/*
 * Holds one popup button's label, colour, width and click action, plus an autoClose flag that
 * defaults to false.
 */
package com.solroro.studio.components.rateApp

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

class PopupButtonModel(
    val text: String,
    val color: Color,
    val buttonWidth: Dp,
    val autoClose: Boolean = false,
    val action: () -> Unit
)
