/*
 * Builds the thank-you screen shown after subscribing with a gift: a centered title and
 * description, a video preview, an orange next button and a shipping note, stacked in a scrolling
 * column inside BaseScreen. All inputs come from the UI state object: the toolbar config, the
 * video URL, the listener that handles the button, and a flag that decides whether the system back
 * press is swallowed.
 */
package com.solroro.studio.screens.subscribe.thanksWithGift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

@Composable
fun SubscribeThanksWithGiftScreen() {
    // The state is read on every composition, and only its toolbarConfig, videoUrl, listener and
    // canGoBack fields are used below.
    val uiState = getSubscribeThanksWithGiftUIState()
    val listener = uiState.listener

    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = LocalColors.current.subscribeThanksWithGiftBackground,
    ) {
        // The column scrolls so the lower button and note stay reachable on short screens. With
        // Start alignment, the texts look centered only because each fills the width and uses
        // TextAlign.Center.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            UI.TextView(
                text = "SubscribeThankWithGiftTitle".localized,
                modifier = Modifier.fillMaxWidth(),
                style = AppTextStyle.h8,
                color = AppColor.accent1,
                align = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(15.dp))
            UI.TextView(
                text = "SubscribeThankWithGiftDescription".localized(),
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth(),
                style = AppTextStyle.button6,
                color = AppColor.midtone1,
                align = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(30.dp))

            // The shared preview gets the placeholder drawable, the state's URL and the withGift
            // type, which marks which thanks variant it is drawn for.
            ThanksVideoPreview(
                imageRes = R.drawable.subscribe_thanks_video_preview,
                videoUrl = uiState.videoUrl,
                screenType = ThanksScreenType.withGift
            )
            Spacer(modifier = Modifier.height(30.dp))

            // Keying remember on the listener keeps one lambda instance across recompositions, so
            // the button sees a stable onClick until a different listener arrives.
            val nextButtonClick: () -> Unit = remember(listener) { listener::onNext }
            // The fixed 258 dp width is centered by align, which overrides the column's Start
            // alignment for this child only.
            UI.Button.RoundedOrange(
                modifier = Modifier
                    .width(258.dp)
                    .align(Alignment.CenterHorizontally),
                text = "SubscribeThankWithGiftNextButton".localized,
                action = nextButtonClick,
                enabled = true
            )
            Spacer(modifier = Modifier.height(12.dp))

            UI.TextView(
                text = "SubscribeThankWithGiftNoShippingCosts".localized,
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth(),
                style = AppTextStyle.button6,
                color = AppColor.midtone1,
                align = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // 물리적 백버튼 차단
    if (!uiState.canGoBack) {
        // The handler exists only while canGoBack is false, and its empty body consumes the press.
        // Once canGoBack turns true, it leaves composition and back works normally again.
        androidx.activity.compose.BackHandler(enabled = true) { /* Do nothing */ }
    }
}
