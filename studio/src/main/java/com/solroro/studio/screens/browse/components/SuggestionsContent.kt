/*
 * Shows a full-screen overlay of search suggestions: a background image, a scrolling list with a
 * header and tappable suggestion chips, and a solid strip across the top. Every value that changes
 * comes from SuggestionsUIState, including the list scroll state, item spacing, the suggestion
 * strings, the strip height and one shared alpha value. Tapping a chip passes its text to the
 * state's listener. Children of the outer Box are drawn in order, so the strip paints over the
 * list.
 */
package com.solroro.studio.screens.browse.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.getLocalized

@Composable
fun SearchSuggestionsContent(
    uiState: SuggestionsUIState,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColor.backgroundMain)
            .imePadding()
            // Consumes taps so they don't reach the content underneath
            .noRippleClickable {  }
    ) {
        // The image fades as the top strip appears, because their alphas always sum to one; an
        // alpha value of 0.3 gives the image 0.7 and the strip 0.3.
        Image(
            painter = painterResource(R.drawable.app_background_d),
            contentDescription = null,
            modifier = Modifier
                .alpha(1.0f - uiState.suggestionsTopRectangleAlpha.value)
                .fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        // The top padding clears the status bar plus 76dp, and the bottom padding clears the
        // navigation bar plus 90dp (20 + 70). This keeps the first and last entries out from under
        // the system bars and the strip.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = uiState.suggestionsListState,
            contentPadding = PaddingValues(
                start = 26.dp,
                top = 76.dp + UI.statusBarHeight,
                end = 26.dp,
                bottom = 20.dp + UI.navBarHeight + 70.dp
            ),
            verticalArrangement = Arrangement.spacedBy(uiState.itemsVerticalSpacing)
        ) {
            // The header is a list item, so the list spacing also applies between it and the first
            // chip, on top of its own 10dp bottom padding.
            item {
                SuggestionsHeader()
            }

            items(uiState.suggestionsItems) { suggestion ->
                SuggestionItem(
                    text = suggestion,
                    onClick = {
                        // 추천 검색어 클릭 시 onSuggestionTap 호출
                        uiState.listener.onSuggestionTap(suggestion)
                    }
                )
            }
        }
        // This strip is declared last, so it sits above the list and hides rows scrolled beneath
        // the status bar area while it is opaque.
        Box(
            modifier = Modifier
                .alpha(uiState.suggestionsTopRectangleAlpha.value)
                .height(uiState.topRectHeight + UI.statusBarHeight)
                .fillMaxWidth()
                .background(
                    AppColor.backgroundMain
                )
        )
    }
}

@Composable
fun SuggestionsHeader() {
    UI.TextView(
        getLocalized("BrowsePopularSearches"), // 예: 인기 검색어
        modifier = Modifier.padding(start = 4.dp, bottom = 10.dp),
        style = AppTextStyle.h7,
        color = AppColor.midtone1
    )
}

/**
 * When onClick is null, a tap is still taken by the chip but nothing happens.
 */
@Composable
fun SuggestionItem(text: String, onClick: (() -> Unit)? = null) {
    // The clip comes before the background so the fill gets the rounded corners.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(15.dp))
            .background(AppColor.background1)
            .noRippleClickable { onClick?.invoke() }
    ) {
        UI.TextView(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = AppTextStyle.body3,
            color = AppColor.midtone1
        )
    }
}
