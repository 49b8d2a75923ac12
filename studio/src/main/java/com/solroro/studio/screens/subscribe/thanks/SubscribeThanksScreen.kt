/*
 * Builds the thank-you screen shown after subscribing: a title, a description, a video preview, a
 * help hint and a Next button stacked in one column, all fed by the state from
 * getSubscribeThanksUIState. The toolbar back button is hidden and system back is swallowed, so
 * the listener's nextClickHandler is the only way forward defined here.
 */
package com.solroro.studio.screens.subscribe.thanks

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.screens.subscribe.components.ThanksScreenType
import com.solroro.studio.screens.subscribe.components.ThanksVideoPreview
import com.solroro.studio.theme.localColors
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

@Composable
fun SubscribeThanksScreen() {
    // Supplies the toolbar settings, the preview's video address and the listener whose
    // nextClickHandler the button calls.
    val uiState = getSubscribeThanksUIState()

    // Asks BaseScreen to hide its back button. With the empty BackHandler at the end, back
    // navigation does nothing while this screen is shown.
    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = localColors.current.subscribeThanksBackground,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // 상단 축하 문구
            UI.TextView(
                text = "SubscribeThankTitle".localized,
                modifier = Modifier.fillMaxWidth(),
                style = AppTextStyle.h8,
                color = AppColor.accent1,
                align = TextAlign.Center
            )

            Spacer(Modifier.height(15.dp))

            // 구독 시작 안내
            UI.TextView(
                text = "SubscribeThankDescription".localized(),
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth(),
                style = AppTextStyle.button6,
                color = AppColor.midtone1,
                align = TextAlign.Center
            )

            // The preview is given the noGift screen type. Its tap behaviour comes from the state
            // that ThanksVideoPreview builds from this type and uiState.videoUrl, and its play
            // icon appears only when that address is non-null.
            Spacer(Modifier.height(30.dp))

            // 동영상 미리보기
            ThanksVideoPreview(
                imageRes = R.drawable.subscribe_thanks_with_gift_video_preview,
                videoUrl = uiState.videoUrl,
                screenType = ThanksScreenType.noGift
            )

            Spacer(Modifier.height(30.dp))

            // 도움말 안내
            UI.TextView(
                text = "SubscribeThankHelpHint".localized,
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth(),
                style = AppTextStyle.button6,
                color = AppColor.midtone1,
                align = TextAlign.Center
            )

            // Takes the height left after the fixed-size children, which pushes the Next button
            // toward the bottom. The button's handler is remembered with the listener as its key,
            // so the same function reference is passed on every recomposition until the listener
            // changes.
            Spacer(Modifier.weight(1f))

            // 다음 버튼
            UI.Button.RoundedOrange(
                text = "SubscribeThankNextButton".localized,
                action = remember(uiState.listener) { uiState.listener::onNext },
                modifier = Modifier
                    .width(258.dp)
                    .align(Alignment.CenterHorizontally),
                enabled = true
            )

            Spacer(Modifier.height(30.dp))
        }
    }
    // 뒤로 가기 방지
    BackHandler { /* Do nothing */ }
}
