/*
 * Renders a full-screen filter sheet: a header with close and clear-all actions, a vertically
 * scrolling list of filter categories built from the optional filter config, and an apply button
 * laid over the bottom edge on a gradient. Every tap is passed to the listener held in the UI
 * state. None of these composables keeps selection state; they only read each button's selected
 * flag to choose colors or a border. Text categories go through FilterCategory, ButtonsList and
 * FilterButton, while artists get circular avatar buttons through ArtistsList and ArtistButton.
 */
package com.solroro.studio.screens.browse.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solroro.studio.R
import com.solroro.studio.components.ImageView
import com.solroro.studio.models.domain.ExperienceFilterButtonDomainModel
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.RoundedCornerShape
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.getLocalized

@Composable
fun FilterDialogBoxContent(uiState: FilterUIState) {
    // The scroll state is remembered at the top level, outside the filterConfig block, so the
    // scroll position survives recomposition.
    val verticalState = rememberScrollState()
    val listener = uiState.listener

    // The outer Box stacks its children, so the gradient and the apply button, declared after the
    // Column, draw on top of the scrolling content.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier.padding(start = 13.dp, top = 5.dp, end = 13.dp).fillMaxWidth()
            ) {
                // The tap target is 44dp while the icon inside is only 18dp, so the whole 44dp
                // square closes the sheet.
                Box(
                    modifier = Modifier.size(44.dp).noRippleClickable { listener.onCloseClick() },
                ) {
                    Image(
                        painter = painterResource(R.drawable.filter_dialog_box_close_dark_icon),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp).align(Alignment.Center),
                        colorFilter = ColorFilter.tint(AppColor.midtone2),
                    )
                }

                // Both header boxes share one parent Box; aligning this one to TopEnd places
                // clear-all opposite the close button, which stays at the default top start.
                Box(
                    modifier = Modifier
                        .height(44.dp)
                        .align(Alignment.TopEnd)
                        .noRippleClickable { listener.onClearAllClick() },
                ) {
                    UI.TextView(
                        getLocalized("BrowseFilterClearAll"),
                        modifier = Modifier
                            .padding(horizontal = 13.dp)
                            .align(Alignment.Center),
                        style = AppTextStyle.body8,
                        color = AppColor.midtone1,
                    )
                }
            }

            // When filterConfig is null, only the header and the bottom overlay render. run
            // exposes the config's filter lists directly as receivers.
            uiState.filterConfig?.run{
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .verticalScroll(verticalState)
                ) {
                    Spacer(modifier = Modifier.height(16.dp))

                    // Each category and its trailing 30dp spacer render only when the list is
                    // non-empty, so an empty category leaves no gap.
                    if (getFiltersMedium.isNotEmpty()) {
                        FilterCategory(getLocalized("BrowseFilterMedium"), true, getFiltersMedium, listener::onFilterButtonClick)
                        Spacer(modifier = Modifier.height(30.dp))
                    }

                    if (getFiltersContent.isNotEmpty()) {
                        FilterCategory(getLocalized("BrowseFilterContent"), true, getFiltersContent, listener::onFilterButtonClick)
                        Spacer(modifier = Modifier.height(30.dp))
                    }

                    if (getFiltersType.isNotEmpty()) {
                        FilterCategory(getLocalized("BrowseFilterType"), true, getFiltersType, listener::onFilterButtonClick)
                        Spacer(modifier = Modifier.height(30.dp))
                    }

                    if (getFiltersArtist.isNotEmpty()) {
                        ArtistsList(getFiltersArtist, listener::onFilterButtonClick)
                        Spacer(modifier = Modifier.height(30.dp))
                    }

                    // This bottom spacer is the navigation bar inset plus 56dp. It lets the last
                    // category scroll clear of the overlaid apply button, which would otherwise
                    // cover it.
                    Spacer(
                        modifier = Modifier
                            .navigationBarsPadding()
                            .height(56.dp),
                    )
                }
            }

        }

        // Drawn at 0.9 alpha and scaled to full width, the gradient fades the content scrolling
        // behind the apply button.
        Image(
            painter = painterResource(R.drawable.filter_apply_button_gradient),
            contentDescription = null,
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.alpha(0.9f).fillMaxWidth().align(Alignment.BottomCenter),
        )

        // Insets are applied before align, so the button sits 18dp above the navigation bar. The
        // 60dp horizontal padding applied after align keeps it inset from both screen edges.
        UI.Button.RoundedOrange(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(bottom = 18.dp)
                .align(Alignment.BottomCenter)
                .padding(horizontal = 60.dp),
            text = getLocalized("BrowseFilterApply"),
            action = listener::onApplyClick,
        )
    }

}

/**
 * Shows a title, a 16dp gap and then the buttons. When isScroll is true they go in a single
 * horizontally scrolling row; otherwise they wrap in a FlowRow with 26dp side padding.
 */
@Composable
fun FilterCategory(name: String, isScroll: Boolean, buttons: List<ExperienceFilterButtonDomainModel>, onButtonClick: (ExperienceFilterButtonDomainModel) -> Unit) {
    Column {
        FilterCategoryTitle(name)

        Spacer(modifier = Modifier.height(16.dp))

        if (isScroll) {
            Row(
                verticalAlignment = Alignment.Top,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The 19dp edge spacers combine with the row's 7dp spacedBy gap. The first button
                // therefore starts 19 + 7 = 26dp from the edge, lining up with the title's 26dp
                // start padding.
                Spacer(modifier = Modifier.width(19.dp))

                ButtonsList(buttons, onButtonClick)

                Spacer(modifier = Modifier.width(19.dp))
            }
        } else {
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(horizontal = 26.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.Start),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                ButtonsList(buttons, onButtonClick)
            }
        }
    }
}

@Composable
fun FilterCategoryTitle(name: String) {
    UI.TextView(
        name,
        style = AppTextStyle.button5,
        color = AppColor.foreground1,
        modifier = Modifier.padding(start = 26.dp),
    )
}

/**
 * Emits its title, spacer and row straight into the caller's Column without wrapping them in a
 * Column of its own.
 */
@Composable
fun ArtistsList(buttons: List<ExperienceFilterButtonDomainModel>, onButtonClick: (ExperienceFilterButtonDomainModel) -> Unit) {
    FilterCategoryTitle(getLocalized("BrowseFilterArtist"))

    Spacer(modifier = Modifier.height(16.dp))

    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // As in FilterCategory, 15dp plus the 11dp arrangement gap gives 26dp, which aligns the
        // first avatar with the title.
        Spacer(modifier = Modifier.width(15.dp))

        buttons.forEach { artist ->
            ArtistButton(artist) { onButtonClick(artist) }
        }

        Spacer(modifier = Modifier.width(15.dp))
    }
}

/**
 * Clicks on the avatar or the label both trigger onClick, because the clickable modifier is on the
 * enclosing Column.
 */
@Composable
fun ArtistButton(button: ExperienceFilterButtonDomainModel, onClick: () -> Unit) {
    Column(modifier = Modifier.noRippleClickable { onClick() }) {
        // The clip runs before the optional border, so the 2.5dp accent ring is drawn inside the
        // circle and only when the artist is selected.
        Box(modifier = Modifier
            .clip(CircleShape)
            .then(if (button.selected) Modifier.border(2.5.dp, AppColor.accent2, CircleShape) else Modifier),
        ) {
            ImageView(
                uri = button.avatar,
                modifier = Modifier.size(84.dp),
            )
        }

        Spacer(modifier = Modifier.height(5.dp))

        // The label is capped at 2 lines with a fixed 32dp height, so every artist column has the
        // same height whatever the name length. At 64dp wide it is narrower than the 84dp avatar
        // and centered under it.
        UI.TextView(
            button.name,
            style = AppTextStyle.body8,
            color = AppColor.midtone1,
            align = TextAlign.Center,
            maxLines = 2,
            modifier = Modifier
                .width(64.dp)
                .height(32.dp)
                .align(Alignment.CenterHorizontally),
        )
    }
}

/**
 * Emits the buttons into whichever Row or FlowRow calls it, so spacing comes from the caller's
 * arrangement.
 */
@Composable
fun ButtonsList(buttons: List<ExperienceFilterButtonDomainModel>, onButtonClick: (ExperienceFilterButtonDomainModel) -> Unit) {
    buttons.forEach { button ->
        FilterButton(button) { onButtonClick(button) }
    }
}

/**
 * The selected flag switches both the background, accent versus neutral, and the text color,
 * keeping the label readable against either fill.
 */
@Composable
fun FilterButton(button: ExperienceFilterButtonDomainModel, onClick: () -> Unit) {
    // The clip comes before background and noRippleClickable, so both the fill and the tap area
    // follow the rounded shape.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp, 14.dp))
            .background(if (button.selected) AppColor.accent2 else AppColor.background8)
            .noRippleClickable { onClick() },
    ) {
        UI.TextView(
            button.name,
            style = AppTextStyle.body3,
            color = if (button.selected) AppColor.contrastForeground1 else AppColor.midtone1,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 17.dp),
        )
    }
}
