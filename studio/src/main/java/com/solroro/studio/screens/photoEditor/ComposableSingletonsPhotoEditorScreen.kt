/*
 * Holds one reusable composable lambda that draws the photo editor's localized skip label.
 */
package com.solroro.studio.screens.photoEditor

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

/**
 * Kept as a top-level value, so every caller shares one lambda instance; each run looks up the
 * text by key and centers it in a fixed 60 dp width.
 */
val photoEditorSkipButton: @Composable () -> Unit =
    @Composable {
        UI.TextView(
            text = "PhotoEditorSkip".localized,
            modifier = Modifier.width(60.dp),
            style = AppTextStyle.button5,
            color = AppColor.accent5,
            align = TextAlign.Center
        )
    }
