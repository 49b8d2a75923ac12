/*
 * Two bottom offsets a snackbar can sit at, stored as Dp in value.
 */
package com.solroro.studio.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class SnackbarPosition(val value: Dp) {
    High(66.dp),
    Low(12.dp)
}
