/*
 * Shows a full-screen popup image under a light toolbar with a back item, and a bottom button that
 * animates in after the first frame and is then covered by a faint gradient. The screen itself
 * holds no navigation logic. It only builds the view model from the nav params id and forwards the
 * button tap to `onGotItClick`, which decides where to go next.
 */
package com.solroro.studio.screens.preCreationPopup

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
import androidx.lifecycle.viewmodel.compose.viewModel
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
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.localized

@Composable
fun PreCreationPopupScreen(creationNavParamsId: CreationNavParams.Id) {
    // The view model is created once per navigation entry and keeps its nav params across
    // recompositions and a recreated activity; a new instance would read the cache again after
    // the entry was removed.
    val viewModel = viewModel {
        PreCreationPopupViewModel(creationNavParamsId)
    }

    // Starts false so the first composition has the button hidden, giving
    // `AnimatedBottomActionButton` a false-to-true change to animate when the effect below runs.
    val bottomButtonVisible = remember {
        mutableStateOf(false)
    }
    // Show the button after the first composition so it animates in
    LaunchedEffect(Unit) {
        bottomButtonVisible.value = true
    }

    // The content children use `align`, so they are stacked rather than laid out in sequence, and
    // each later child draws over the earlier ones.
    BaseScreen(
        config = ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            startItem = ToolbarItemConfig.back()
        ),
    ) {
        // Crop scales the image to cover the whole screen while keeping its aspect ratio, trimming
        // the overflowing edges instead of stretching.
        Image(
            painter = painterResource(id = R.drawable.pre_creation_popup_image),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Modifier order matters here: the 6dp bottom padding is applied outside
        // `navigationBarsPadding`, so the button sits 6dp plus the navigation bar inset above the
        // bottom edge, at a fixed 134dp width.
        AnimatedBottomActionButton(
            visible = bottomButtonVisible.value,
            onClick = viewModel::onGotItClick,
            configuration = BottomActionButtonConfiguration(
                title = "DialogBoxGotIt".localized,
                foreground = AppColor.foreground1,
                background = AppColor.accent4,
                waitAnimationFinishBeforeAction = true,
                textStyle = LocalTypography.current.openSansSemiBold_15_height_20.composeStyle
            ),
            modifier = Modifier
                .padding(bottom = 6.dp)
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .width(134.dp)
        )
        // Declared after the button, so this strip is drawn on top of it at 35% opacity, spanning
        // the full width and pinned to the bottom.
        Image(
            painter = painterResource(id = R.drawable.pre_creation_popup_gradient),
            contentDescription = null,
            modifier = Modifier
                .alpha(0.35f)
                .fillMaxWidth()
                .align(Alignment.BottomCenter),
            contentScale = ContentScale.FillWidth
        )
    }
}
