/*
 * Shows a full-width preview image, with a play icon centred over it only when a video address is
 * given. Every tap on the box goes to a state object built from the address and the screen type.
 */
package com.solroro.studio.screens.subscribe.components

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.solroro.studio.R

@Composable
fun ThanksVideoPreview(
    imageRes: Int,
    videoUrl: Uri?,
    screenType: ThanksScreenType,
    modifier: Modifier = Modifier,
) {
    // Remembered without keys, so the state keeps the videoUrl and screenType from the first
    // composition. The play-icon check below reads the current parameter instead.
    val uiState = remember { ThanksVideoPreviewUIState(videoUrl, screenType) }

    // The tap handler covers the whole box, so it fires whether or not a play icon is shown.
    Box(
        modifier = modifier
            .composed {
                // 리플 효과 없는 클릭
                clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { uiState.onImageClick() }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // 1. 하단 이미지
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )

        // 2. 상단 재생 아이콘 (동영상 주소가 있을 때만)
        if (videoUrl != null) {
            Image(
                painter = painterResource(R.drawable.subscribe_thanks_play_button),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}
