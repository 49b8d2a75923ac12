/*
 * Shows a horizontally paged carousel of discount images, sized from the current window width,
 * plus a centered "no offers" view when the UI state's showErrorScreen flag is set.
 * ArtToolsDiscountsScreen reads its state from getArtToolsDiscountsUIState and measures the window
 * through the hosting activity. From that width it derives each card's width and the pager's side
 * padding, so one card sits centered with its neighbours peeking in. DiscountCard shows a rounded
 * placeholder until ImageView fires its callback. It adds a 60 dp tappable strip along its bottom
 * only when the item has a navigate URI, and a tap reports the page index to the state's listener.
 */
package com.solroro.studio.screens.artToolsDiscounts

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.window.layout.WindowMetricsCalculator
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.ImageView
import com.solroro.studio.theme.LocalColors
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.findActivity
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.compose.constantStateOf
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import kotlin.math.roundToInt

@Composable
fun ArtToolsDiscountsScreen() {
    val uiState = getArtToolsDiscountsUIState()

    // Starts at 0 and stays 0 if no activity is found, so the card width and side padding are then
    // both derived from zero.
    val activityWidth = remember { mutableIntStateOf(0) }

    // This runs on every recomposition and rewrites the remembered value. The bounds width is in
    // pixels and is converted with toDp below.
    LocalContext.current.findActivity()?.let { activity ->
        activityWidth.intValue = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity).bounds.width()
    }

    // Each card takes 84% of the window width
    val cardWidth = (activityWidth.intValue * 0.84f).roundToInt().toDp()

    BaseScreen(
        config = uiState.toolBarConfig,
        backgroundColor = AppColor.backgroundMain,
        backgroundImageRes = R.drawable.app_background_a,
        imageAlpha = constantStateOf(1f),
        showBackgroundImage = true,
        applyWindowInsets = false
    ) {
        // Side padding is half the space the card leaves free. For example, a 1000 px window gives
        // an 840 px card and 80 px of padding on each side, which centers the current page. The 10
        // dp page spacing then eats into the part of each neighbour that shows.
        HorizontalPager(
            state = rememberPagerState(pageCount = { uiState.discountsList.size }),
            contentPadding = PaddingValues(horizontal = (activityWidth.intValue.toDp() - cardWidth) / 2),
            pageSpacing = 10.dp
        ) { page ->
            DiscountCard(
                modifier = Modifier
                    .width(cardWidth)
                    .fillMaxHeight(),
                imageUri = uiState.discountsList[page].imageUri,
                aspectRatio = uiState.discountsList[page].aspectRatio,
                hasNavigateUri = uiState.discountsList[page].navigateUri != null
            ) {
                // Only the page index is passed, so the listener must resolve the item from the
                // same discountsList ordering.
                uiState.listener.onCardClick(page)
            }
        }

        // Drawn after the pager in the same content block, so it does not replace the pager.
        if (uiState.showErrorScreen) NoDiscount()
    }
}

@Composable
fun NoDiscount() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 52.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The weights 249 and 334 split the leftover height between them. That puts the image and
        // text about 43% of the way down the free space (249 / 583).
        Spacer(modifier = Modifier.weight(249f))

        Image(
            painter = painterResource(R.drawable.art_tools_discount_no_discount),
            contentDescription = null
        )

        Spacer(modifier = Modifier.height(22.dp))

        Text(
            text = "ArtToolsDiscountsNoOffers".getLocalized(),
            color = LocalColors.current.artToolsDiscountsNoDiscountTextsColor,
            style = LocalTypography.current.openSansMedium_15.composeStyle
        )

        Spacer(modifier = Modifier.weight(334f))
    }
}

@Composable
fun DiscountCard(modifier: Modifier, imageUri: Uri?, aspectRatio: Float, hasNavigateUri: Boolean, onClick: () -> Unit) {
    // Kept per card and cleared once ImageView invokes its trailing callback, which hides the
    // placeholder behind the image.
    var showBackground by remember { mutableStateOf(true) }

    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
        ) {
            // Uses the same aspect ratio as the image, so the placeholder matches the final
            // image's footprint before it appears.
            if (showBackground) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .fillMaxWidth()
                        .aspectRatio(aspectRatio)
                        .background(AppColor.background1)
                        .align(Alignment.Center)
                )
            }

            ImageView(
                uri = imageUri,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(aspectRatio),
                scale = ContentScale.FillWidth,
                placeholderColor = Color.Transparent
            ) { showBackground = false }

            // Only this bottom strip is clickable, not the whole card. It is declared last, so it
            // is drawn above the image.
            if (hasNavigateUri) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .align(Alignment.BottomCenter)
                        .noRippleClickable { onClick() }
                )
            }
        }
    }
}
