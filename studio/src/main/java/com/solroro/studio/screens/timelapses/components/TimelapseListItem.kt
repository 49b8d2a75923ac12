/*
 * Renders one timelapse entry as a Compose list item: a thumbnail and a looping video sit side by
 * side above a caption row that shows the experience name, the date, the duration and a delete
 * icon. The item keeps no state of its own. Each tappable area forwards to one of the caller's
 * callbacks: the thumbnail to onExperienceTap, the video box to onVideoTap and the trash icon to
 * onDeleteTap.
 */
package com.solroro.studio.screens.timelapses.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.ExoPlayerNativeView
import com.solroro.studio.components.ImageView
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.compose.constantStateOf
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

//region 유닛 타임랩스 사용자 영상 리스트
@Composable
fun TimelapseListItem(
    timelapse: TimelapseListModel,
    onVideoTap: () -> Unit,
    onDeleteTap: () -> Unit,
    onExperienceTap: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // For example, a 375-wide screen gives a 185 row height, and a 750-wide screen gives 370,
        // before toDp converts the value.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            // Row height scales with the screen width (185/375 of it)
            modifier = Modifier.height((UI.screenWidth * 185/375).toDp())
        ) {
            UI.Spacer(16.dp)

            // The thumbnail fills the row height with a width-to-height ratio of 0.8, so a
            // 185-tall row gives a 148-wide image. Only its left corners are rounded, so it and
            // the video box read as one card split by the 3 dp gap.
            ImageView(
                timelapse.timelapseInfo.thumbnailUrl,
                modifier = Modifier
                    .fillMaxHeight()
                    .aspectRatio(0.8f)
                    .clip(RoundedCornerShape(topStart = 6.dp, bottomStart = 6.dp))
                    .noRippleClickable(onExperienceTap)
            )

            UI.Spacer(3.dp)
            // Padding comes before clip and click, so the 16 dp end margin stays outside both the
            // rounded clip and the tappable area.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(end = 16.dp)
                    .clip(RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp))
                    .noRippleClickable(onVideoTap),
                contentAlignment = Alignment.TopStart
            ) {
                // isPlaying is a constant true state, so this item asks for playback at all times
                // and offers no pause of its own.
                ExoPlayerNativeView(timelapse.videoFile,
                    repeatMode = 1,
                    isPlaying = constantStateOf(true),
                )
            }
        }

        // The caption row spans the full width and is indented 24 dp, compared with the 16 dp
        // indent of the media row.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            UI.Spacer(24.dp)
            Column(verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                UI.Spacer(9.dp)
                // maxLines 1 with Clip cuts a long name off at the edge with no ellipsis.
                UI.TextView(
                    timelapse.timelapseInfo.experienceName,
                    style = AppTextStyle.body3,
                    color = AppColor.midtone1.copy(alpha = 0.8f),
                    maxLines = 1,
                    overflow = TextOverflow.Clip
                )
                UI.Spacer(2.dp)
                Row(horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    UI.TextView(
                        timelapse.timelapseInfo.dateString,
                        style = AppTextStyle.button6,
                        color = AppColor.midtone1.copy(alpha = 0.8f),
                        maxLines = 1,
                        overflow = TextOverflow.Clip
                    )
                    UI.Spacer(7.dp)
                    Image(
                        painter = painterResource(R.drawable.timelapses_list_time),
                        contentDescription = null
                    )
                    UI.Spacer(3.dp)
                    UI.TextView(
                        timelapse.timelapseInfo.videoDurationMillis.let { "${it/1000}s"},
                        style = AppTextStyle.button7,
                        color = AppColor.accent2,
                        maxLines = 1,
                        overflow = TextOverflow.Clip
                    )
                }
            }
            with(UI) { Spacer() }
            // Only this icon triggers deletion. Its 1 dp top padding comes before
            // noRippleClickable, so it lies outside the tap target.
            Image(
                painter = painterResource(R.drawable.timelapses_list_trash_button),
                contentDescription = null,
                modifier = Modifier
                    .padding(top = 1.dp)
                    .noRippleClickable(onDeleteTap)
            )
            UI.Spacer(11.dp)
        }
    }
}
//endregion
