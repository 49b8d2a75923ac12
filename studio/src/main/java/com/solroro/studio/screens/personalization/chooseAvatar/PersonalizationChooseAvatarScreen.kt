/*
 * Shows an avatar picker: a centered localized title above a three-column grid of circular
 * buttons. Everything it shows comes from getPersonalizationChooseAvatarUIState, which supplies
 * the toolbar config, the avatar list, the photo-avatar flag and the listener that receives
 * clicks. If photo avatars are allowed, an add-photo button in the first cell calls onPickSystemImage.
 * Every other cell loads its avatar from the item url and passes the chosen item to
 * onSelectAvatar.
 */
package com.solroro.studio.screens.personalization.chooseAvatar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter

import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.TransitionButton
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

@Composable
fun PersonalizationChooseAvatarScreen() {
    val uiState = getPersonalizationChooseAvatarUIState()

    BaseScreen(
        config = uiState.toolbarConfig,
        backgroundColor = AppColor.backgroundMain,
        applyWindowInsets = true
    ) {
        Column {
            UI.Spacer(5.dp)
            UI.TextView(
                text = "PersonalizationChooseAvatarTitle".localized,
                style = AppTextStyle.h6,
                color = AppColor.accent2,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )

            UI.Spacer(21.dp)

            // Fixed(3) splits the width left after 76dp of side padding and two 24dp gaps, so a
            // 360dp-wide screen gives each cell (360 - 76 - 48) / 3, about 78.7dp.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(start = 38.dp, top = 21.dp, end = 38.dp, bottom = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // This item is declared before the avatar items, so when present it always takes
                // the first cell and moves every avatar one position on.
                if (uiState.allowPhotoAvatar) {
                    item {
                        TransitionButton(
                            action = uiState.listener::onPickSystemImage,
                            color = AppColor.accent3.copy(alpha = 0.75f),
                            shape = CircleShape,
                            content = ComposableSingletonsPersonalizationChooseAvatarScreenKt.lambda
                        )
                    }
                }

                items(uiState.avatars) { item ->
                    val imagePainter = rememberAsyncImagePainter(model = item.url)
                    // This is true only after a successful load; while loading, after an error or
                    // when empty, TransitionButton receives false.
                    val isLoaded = imagePainter.state is AsyncImagePainter.State.Success
                    TransitionButton(
                        action = { uiState.listener.onSelectAvatar(item) },
                        shape = CircleShape,
                        enabled = isLoaded,
                        color = AppColor.accent3.copy(alpha = 0.75f),
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f),
                        content = {
                            ImageView(
                                painter = imagePainter,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    )
                }
            }
        }
    }
}
