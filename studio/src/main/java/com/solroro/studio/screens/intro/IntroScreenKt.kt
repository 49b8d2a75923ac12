/*
 * Draws the intro screen: a muted onboarding video plays over a purple background, and a start
 * button animates in half a second after the screen first appears. The start click and the
 * screen's visible and close events go to the listener in the IntroUIState from getIntroUIState,
 * so that listener decides what each one does.
 */
package com.solroro.studio.screens.intro

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solroro.studio.components.AnimatedBottomActionButton
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.BottomActionButtonConfiguration
import com.solroro.studio.components.ExoPlayerNativeView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.compose.constantStateOf
import com.solroro.studio.utils.getLocalized
import kotlinx.coroutines.delay

@Composable
fun IntroScreen() {
    val uiState = getIntroUIState()
    // Remembered across recompositions, so the button stays shown once the effect below sets this
    // flag.
    val showStartButton = remember {
        mutableStateOf(false)
    }
    // Reveal the start button shortly after the screen appears
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once while the screen stays in composition; if the screen
        // leaves within 500 ms, the coroutine is cancelled and the flag stays false.
        delay(500)
        showStartButton.value = true
    }
    // Each remember keyed on the listener reuses one function reference per listener instance
    // instead of creating a new one on every recomposition.
    ScreenLifecycleAnalyticsEvents(
        onScreenVisible = remember(uiState.listener) { uiState.listener::onScreenVisible },
        onScreenClose = remember(uiState.listener) { uiState.listener::onScreenClose },
    )
    BaseScreen(null, Color(0xFF27034D)) {
        ExoPlayerNativeView(
            Uri.parse("asset:///intro/onboarding_video.mp4"),
            repeatMode = 1,
            isPlaying = constantStateOf(true),
            isMuted = true,
        )

        // Hidden until showStartButton turns true; align places the button at the bottom centre of
        // BaseScreen's content.
        AnimatedBottomActionButton(
            visible = showStartButton.value,
            onClick = remember(uiState.listener) { uiState.listener::letsGo },
            configuration = BottomActionButtonConfiguration(
                title = "IntroStartButton".getLocalized(),
                foreground = AppColor.contrastForeground1,
                background = AppColor.accent2,
                true,
                textStyle = AppTextStyle.button1.composeStyle,
            ),
            modifier = Modifier
                .padding(bottom = 6.dp)
                .align(Alignment.BottomCenter)
                .width(214.dp)
        )
    }
}
