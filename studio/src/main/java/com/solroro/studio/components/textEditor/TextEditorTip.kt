/*
 * Shows a full-screen tip image inside BaseScreen, with a light toolbar whose back item calls
 * onBackPress and a bottom "got it" button that calls onButtonClick. The button's visible flag
 * starts false and is set to true in a LaunchedEffect, so the button changes from hidden to
 * visible after the first composition. The system back action also goes to onBackPress.
 */
package com.solroro.studio.components.textEditor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.AnimatedBottomActionButton
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.BottomActionButtonConfiguration
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.theme.localTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.localized

@Composable
fun TextEditorTip(onButtonClick: () -> Unit, onBackPress: () -> Unit) {

    // remember keeps the flag across recompositions, and the false start gives
    // AnimatedBottomActionButton a false-to-true change to react to.
    val bottomButtonVisible = remember { mutableStateOf(false) }

    // Keyed on Unit, this runs once when the screen enters composition and does not rerun on later
    // recompositions.
    LaunchedEffect(Unit) {
        bottomButtonVisible.value = true
    }

    BaseScreen(
        config = ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = ToolbarItemConfig.back(onBackPress),
        ),
    ) {
        // Crop scales the image to cover the whole area while keeping its aspect ratio, so any
        // overflow at the edges is cut off.
        Image(
            painter = painterResource(R.drawable.text_editor_tip),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Padding is applied before navigationBarsPadding, so the 6dp gap is added on top of the
        // navigation bar inset, and the button keeps a fixed 134dp width.
        AnimatedBottomActionButton(
            configuration = BottomActionButtonConfiguration(
                title = "DialogBoxGotIt".localized,
                foreground = AppColor.foreground1,
                background = AppColor.accent4,
                waitAnimationFinishBeforeAction = true,
                textStyle = localTypography.current.openSansSemiBold_15_height_20.composeStyle,
            ),
            onClick = onButtonClick,
            visible = bottomButtonVisible.value,
            modifier = Modifier
                .padding(bottom = 6.dp)
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .width(134.dp),
        )

        // FillWidth stretches the gradient to the full width while keeping its aspect ratio, and
        // it sits at the bottom at 35% opacity.
        Image(
            painter = painterResource(R.drawable.pre_creation_popup_gradient),
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier
                .alpha(0.35f)
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
        )
    }
    // Registered outside BaseScreen, so the system back gesture and the toolbar back item call the
    // same callback.
    BackHandler { onBackPress() }
}
