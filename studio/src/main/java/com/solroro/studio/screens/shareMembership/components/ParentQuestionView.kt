/*
 * Shows a yes/no question screen inside BaseScreen with a light toolbar, whose back item and the
 * system back button both call onBackPressed. The No and Yes buttons pass control straight to the
 * caller's callbacks, and the view stores no answer itself. A ParentQuestionViewUIState supplies
 * the linked footer text and handles taps on its links.
 */
package com.solroro.studio.screens.shareMembership.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

@Composable
fun ParentQuestionView(onBackPressed: () -> Unit,
                       onNoBtn: () -> Unit,
                       onYesBtn: () -> Unit){
    // remember keeps one state object across recompositions, so its injected services and footer
    // text are built only once while this view stays in the composition.
    val uiState = remember { ParentQuestionViewUIState() }

    val toolbarConfig = ToolbarConfig(
        style = ToolbarConfig.Style.Light,
        startItem = ToolbarItemConfig.back(onBackPressed)
    )

    BaseScreen(
        config = toolbarConfig,
        content = {
            with(UI) {
                Column {
                    Spacer(86.dp)

                    TextView(
                        text = "ShareMembershipKidConfirmationTitle".localized,
                        modifier = Modifier.padding(horizontal = 40.dp),
                        style = AppTextStyle.h8,
                        color = AppColor.accent2,
                        align = TextAlign.Center,
                    )

                    Spacer(30.dp)

                    // Each button takes weight(1f), so the two split the row's width equally once
                    // the 45 dp side padding and the 14 dp gap are taken out.
                    Row(modifier = Modifier.padding(horizontal = 45.dp)) {
                        UI.Button.RoundedOrange(
                            modifier = Modifier.weight(1f),
                            text = "No".localized,
                            action = onNoBtn
                        )

                        Spacer(14.dp)

                        UI.Button.RoundedOrange(
                            modifier = Modifier.weight(1f),
                            text = "Yes".localized,
                            action = onYesBtn
                        )
                    }
                    Spacer()

                    // Link taps go to uiState.onUrlClick, which opens them through app navigation.
                    TextView(
                        uiState.footerText,
                        modifier = Modifier.padding(horizontal = 56.dp),
                        style = AppTextStyle.body7,
                        color = AppColor.midtone1,
                        align = TextAlign.Center,
                        onLinkClick = uiState::onUrlClick,
                        linkColor = AppColor.midtone1,
                        italic = true,
                    )
                    Spacer(20.dp)
                }
            }
        }
    )
    // Routes the system back press to the same callback as the toolbar back item, in place of the
    // default back behaviour.
    BackHandler { onBackPressed() }
}
