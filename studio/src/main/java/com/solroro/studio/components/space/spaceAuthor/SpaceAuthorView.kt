/*
 * Renders the one-line author header of a space post and formats the post's age as a localized
 * relative time. SpaceAuthorView builds a SpaceAuthorViewModel for the author and reads its
 * uiState for the image, name and instructor flag. It measures the rendered name and instructor
 * title with onSizeChanged and feeds those widths into a transparent clickable box laid over the
 * row, so only the author area takes taps. An optional delete button sits at the end of the same
 * Box, and getStringFromDate supplies the trailing time text.
 */
package com.solroro.studio.components.space.spaceAuthor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.ImageView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.RoundedCornerShape
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.toDp
import com.solroro.studio.models.id.SpaceAuthorId
import java.time.LocalDateTime
import java.time.ZoneOffset

@Composable
fun SpaceAuthorView(
    authorId: String,
    showDelete: Boolean = false,
    onDeletePostButtonClick: (() -> Unit)? = null,
    isCompact: Boolean = false,
    time: LocalDateTime? = null,
    onAuthorClick: (String) -> Unit,
) {
    // The view model is built once per composition and rebuilt when authorId or isCompact
    // change.
    val viewModel = remember(authorId, isCompact) {
        // Compact mode is handed to the view model as its placeholder flag.
        SpaceAuthorViewModel(
            authorId = SpaceAuthorId(authorId),
            isPlaceholder = isCompact,
        )
    }
    val uiState = viewModel.uiState
    // Widths are kept in pixels and start at 0, so the overlay below is first sized without the
    // name and only widens on the recomposition after the text has been measured.
    val authorNameTxtWidth = remember { mutableStateOf(0) }
    // A value above 0 is the only signal the overlay uses to add the title's spacing and width.
    var instructorTitleTxtWidth by remember { mutableStateOf(0) }
    val spaceAuthorImgSize = 36.dp
    val spaceAuthorImgNameSpacing = 10.dp
    val spaceAuthorNameInstructorTitleSpacing = 6.dp

    // UI's Row spacers are member extensions, so they need UI as a receiver.
    with(UI) {
    // Children stack in order: the content row, the end-aligned delete row, then the click
    // overlay, which is drawn last and so sits on top.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.height(44.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(17.dp)
            ImageView(
                uri = uiState.imageUrl,
                modifier = Modifier.size(spaceAuthorImgSize).clip(CircleShape)
            )
            Spacer(spaceAuthorImgNameSpacing)
            // weight(1f, false) lets a long name shrink and ellipsize without taking up the rest
            // of the row, so the title and time stay right after the name.
            UI.TextView(
                uiState.authorName ?: "",
                modifier = Modifier
                    .weight(1f, false)
                    .onSizeChanged { size ->
                        authorNameTxtWidth.value = size.width
                    },
                style = AppTextStyle.body9,
                color = AppColor.foreground1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (uiState.isInstructor) {
                Spacer(spaceAuthorNameInstructorTitleSpacing)
                UI.TextView(
                    "SpaceInstructorAuthorTitle".getLocalized(),
                    modifier = Modifier
                        .onSizeChanged { size ->
                            instructorTitleTxtWidth = size.width
                        }
                        .clip(RoundedCornerShape(6.dp, 6.dp))
                        .background(AppColor.accent2)
                        .padding(5.dp, 1.dp),
                    style = AppTextStyle.body3,
                    color = AppColor.contrastForeground1
                )
            }
            time?.let { _time ->
                Spacer(5.dp)
                UI.TextView(
                    text = getStringFromDate(_time),
                    style = AppTextStyle.body2,
                    color = AppColor.midtone1
                )
            }
            // The 49.dp matches the 44.dp delete button plus its 5.dp trailing spacer, keeping the
            // text clear of the button even when the button is hidden.
            Spacer(49.dp)
        }
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.Top
        ) {
            // Compact mode hides the button even when showDelete is true.
            if (showDelete && !isCompact) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .noRippleClickable {
                            // With a null callback the tap does nothing.
                            onDeletePostButtonClick?.invoke()
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    Image(
                        painterResource(R.drawable.space_btn_delete_post),
                        null,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
            }
            Spacer(5.dp)
        }
        // Clickable area over the author image, name and instructor title
        Box(
            modifier = Modifier
                .height(44.dp)
                .padding(start = 5.dp)
                .width(
                    12.dp * 2 +
                        authorNameTxtWidth.value.toDp() +
                        spaceAuthorImgSize +
                        spaceAuthorImgNameSpacing +
                        if (instructorTitleTxtWidth > 0) {
                            // For example, a name measured at 60.dp and a title at 40.dp give a
                            // box of 24 + 60 + 36 + 10 + 6 + 40 = 176.dp.
                            spaceAuthorNameInstructorTitleSpacing + instructorTitleTxtWidth.toDp()
                        } else {
                            0.dp
                        }
                )
                .noRippleClickable {
                    // The author's name is passed, not its id, and an empty string is passed while
                    // the name is still null.
                    onAuthorClick.invoke(
                        uiState.authorName ?: ""
                    )
                }
        )
    }
    }
}

fun getStringFromDate(date: LocalDateTime): String {
    // The date is read as UTC, and the integer division drops any partial second.
    val timeInSeconds: Long = ((System.currentTimeMillis() - date.toInstant(ZoneOffset.UTC).toEpochMilli()) / 1000)

    // Each bucket divides by its unit and truncates, so 5000 seconds gives 5000 / 3600 = 1 with
    // the hours key. Months are 30-day blocks and years are 365-day blocks. A date in the future
    // makes the value negative, so it falls through to else and the negative seconds are shown as
    // they are.
    val (count, textKey: String) = when (timeInSeconds) {
        in 0L..<60L -> timeInSeconds / 1 to "SpacePostTimeSeconds"
        in 60L..<3600L -> timeInSeconds / 60 to "SpacePostTimeMinutes"
        in 3600L..<86400L -> timeInSeconds / 3600 to "SpacePostTimeHours"
        in 86400L..<604800L -> timeInSeconds / 86400 to "SpacePostTimeDays"
        in 604800L..<2592000L -> timeInSeconds / 604800 to "SpacePostTimeWeeks"
        in 2592000L..<31536000L -> timeInSeconds / 2592000 to "SpacePostTimeMonths"
        in 31536000L..Long.MAX_VALUE -> timeInSeconds / 31536000 to "SpacePostTimeYears"
        else -> timeInSeconds to "SpacePostTimeSeconds"
    }
    // The count and the localized unit name are filled into the posted template.
    return "SpacePostTimePosted".localized(
        count,
        textKey.getLocalized()
    ).toString()
}
