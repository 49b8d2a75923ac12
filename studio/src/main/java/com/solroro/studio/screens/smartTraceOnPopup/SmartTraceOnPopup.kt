/*
 * Draws a full-screen popup and asks the user to choose between two buttons. Inside a BaseScreen
 * with a light toolbar and a back item, content is stacked in layers: a cropped background image,
 * two faded gradient strips, and a bottom column with localized texts and buttons. A view model
 * built from the creation params id receives the choice: the negative button calls
 * onBtnClick(false) and the positive one calls onBtnClick(true).
 */
package com.solroro.studio.screens.smartTraceOnPopup

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedColored
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.getLocalized

@Composable
fun SmartTraceOnPopupScreen(
    creationNavParamsId: CreationNavParams.Id,
) {
    // Kept by the navigation entry, so the view model is built once, keeps its params across a
    // recreated activity, and keeps the first creationNavParamsId even if a later recomposition
    // passes another.
    val viewModel = viewModel {
        SmartTraceOnPopupViewModel(creationNavParamsId)
    }

    // Window insets are turned off for this screen, so the bottom column adds
    // navigationBarsPadding itself to keep its buttons clear of the navigation bar.
    BaseScreen(
        config = ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = ToolbarItemConfig.back(),
        ),
        applyWindowInsets = false,
    ) {
        // Crop scales the image until it covers the whole screen and clips whatever overflows, so
        // it is never letterboxed.
        Image(
            painter = painterResource(R.drawable.smart_trace_popup_image),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Children of this box are drawn in order, so this strip lies over the background image.
        // It is drawn at 35% opacity and scaled to the full width, keeping its aspect ratio, at
        // the top edge.
        Image(
            painter = painterResource(R.drawable.smart_trace_popup_dark_gradient_corner),
            contentDescription = null,
            modifier = Modifier.alpha(0.35f).fillMaxWidth().align(Alignment.TopCenter),
            contentScale = ContentScale.FillWidth,
        )

        // This is the matching strip at the bottom edge, with the same 35% opacity, drawn behind
        // the text column.
        Image(
            painter = painterResource(R.drawable.pre_creation_popup_gradient),
            contentDescription = null,
            modifier = Modifier.alpha(0.35f).fillMaxWidth().align(Alignment.BottomCenter),
            contentScale = ContentScale.FillWidth,
        )

        // The column is declared last, so it is drawn above all three images.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Spacer calls with height or width inside this block are resolved through the UI
            // receiver.
            with(UI) {
                TextView(
                    text = getLocalized("SmartTraceDescription"),
                    style = AppTextStyle.h5,
                    color = AppColor.midtone1,
                )

                Spacer(height = 3.dp)

                TextView(
                    text = getLocalized("SmartTraceDescriptionSubtitle"),
                    style = AppTextStyle.body3,
                    color = AppColor.midtone1,
                )

                Spacer(height = 24.dp)

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each button has a fixed width of 134 dp, and the gap between them is 11 dp.
                    // The row is therefore 279 dp wide, and the column centres it.
                    UI.Button.RoundedColored(
                        modifier = Modifier.width(134.dp),
                        text = getLocalized("SmartTracePopupNegativeButton"),
                        background = AppColor.accent2,
                        action = { viewModel.onBtnClick(false) },
                    )

                    Spacer(width = 11.dp)

                    UI.Button.RoundedColored(
                        modifier = Modifier.width(134.dp),
                        text = getLocalized("SmartTracePopupPositiveButton"),
                        background = AppColor.accent1,
                        action = { viewModel.onBtnClick(true) }
                    )
                }

                // This space keeps 18 dp between the buttons and the navigation bar padding below
                // them.
                Spacer(height = 18.dp)
            }
        }
    }
}
