/*
 * Renders a feed card for an experience that has a start time: an image banner, an optional crown,
 * a live-status animation, a status row and the experience name. LiveExperienceFeedItem keeps
 * three remembered values: whether the start has passed, the countdown text, and a finished flag.
 * A coroutine loop refreshes these values and reports the end through onFinished. LiveInfo holds
 * no state and draws one of two rows from the values it is passed.
 */
package com.solroro.studio.components

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.getLiveDurationString
import com.solroro.studio.utils.compose.getPublishDateDayOfWeek
import com.solroro.studio.utils.compose.getPublishDateString
import com.solroro.studio.utils.compose.getPublishDateTimeString
import com.solroro.studio.utils.compose.modifiers.noRippleClickable
import com.facebook.drawee.backends.pipeline.Fresco
import com.skydoves.landscapist.fresco.websupport.FrescoWebImage
import java.time.Duration
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlinx.coroutines.delay

@Composable
fun LiveExperienceFeedItem(
    publishDate: ZonedDateTime?,
    uri: Uri?,
    extraUri: Uri?,
    isPremium: Boolean,
    hasCrown: Boolean,
    expName: String,
    isLiveItem: Boolean,
    action: () -> Unit,
    onFinished: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The helper supplies finishedTreshold, which is compared against difDur in milliseconds.
    val helper = remember { LiveExperienceHelperUIState() }
    var isLiveRunning by remember { mutableStateOf(false) }
    var timeLeft by remember { mutableStateOf("") }
    var finished by remember { mutableStateOf(false) }
    // These values are set during composition so the first frame shows the current status before
    // the loop's first tick, and nothing time-based runs when publishDate is null.
    if (publishDate != null) {
        isLiveRunning = publishDate.isBefore(ZonedDateTime.now())
        timeLeft = publishDate.getLiveDurationString(isLiveItem)
        // Keyed to Unit, the effect starts once while the item stays in composition and is not
        // restarted on recomposition, so the loop keeps the publishDate it first captured.
        LaunchedEffect(Unit) {
            while (true) {
                // This is negative before the start and positive after it; a start 30 minutes
                // ahead gives -1,800,000.
                val difDur = Duration.between(publishDate, ZonedDateTime.now()).toMillis()
                // Past the helper's threshold after start, the item counts as over. The loop keeps
                // running, but onFinished is called only once.
                if (!finished && difDur > helper.finishedTreshold) {
                    finished = true
                    onFinished()
                }
                // A non-live item finishes as soon as its start passes, since any positive difDur
                // such as 1 ms qualifies. The finished flag stops both branches from calling
                // onFinished twice.
                if (!finished && !isLiveItem && difDur > 0) {
                    finished = true
                    onFinished()
                }
                // This only flips from false to true, so once the item counts as running the loop
                // never reverts it.
                if (!isLiveRunning) {
                    isLiveRunning = publishDate.isBefore(ZonedDateTime.now())
                }
                // Less than a day away: tick every second, otherwise once a minute
                val isDaySoon = abs(difDur) < 86_400_000L
                timeLeft = publishDate.getLiveDurationString(isLiveItem)
                // For example, a start two days ahead that is not running waits 60,000 ms, while a
                // start 5 hours ahead or an item already running waits 1,000 ms.
                val nextTick =
                    if (isLiveRunning || isDaySoon) 1_000L else 60_000L
                delay(nextTick)
            }
        }
    }

    // The whole card triggers action, with no ripple.
    Column(
        modifier = modifier
            .noRippleClickable(action)
    ) {
        Box(
            modifier = run {
                // The outer box is fixed at a 1.8 width-to-height ratio and clipped to 10 dp
                // corners, which also clips the crown and the animation.
                var m: Modifier = Modifier.aspectRatio(1.8f)
                m = m.clip(RoundedCornerShape(10.dp))
                m
            }
        ) {
            // Live items use 1.6 here, and the animation strip at 0.21 of the height fills the
            // rest: 1.6 + 0.21 ≈ 1.8.
            ImageView(uri, Modifier.fillMaxHeight().aspectRatio(if(isLiveItem) 1.6f else 1.8f))
            // The crown shows only when both flags are true.
            if (isPremium && hasCrown) {
                Image(
                    painter = painterResource(id = R.drawable.ic_crown),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(13.dp, 14.dp, 0.dp, 0.dp)
                        .width(25.dp)
                        .height(20.dp)
                )
            }
            if (isLiveItem) {
                FrescoWebImage(
                    controllerBuilder = {
                        Fresco.newDraweeControllerBuilder()
                            .setUri(
                                if (isLiveRunning) "asset:///live_cat_feed_live_now.webp" else "asset:///live_cat_feed_item.webp"
                            )
                            .setAutoPlayAnimations(true)
                    },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .aspectRatio(0.21f)
                )
            }
        }
        UI.Spacer(8.dp)
        // This row is fed from the state above, so it updates on each loop tick.
        LiveInfo(publishDate, isLiveRunning, timeLeft, isLiveItem)
        UI.Spacer(3.dp)
        UI.TextView(
            expName,
            modifier = Modifier.padding(9.dp, 0.dp),
            style = AppTextStyle.body8,
            color = AppColor.midtone5,
            maxLines = 1
        )
    }
}

@Composable
fun LiveInfo(time: ZonedDateTime?, isLiveRunning: Boolean, timeLeftText: String, isLiveItem: Boolean) {
    // With no start time, nothing is drawn, not even spacing.
    if (time == null) {
        return
    }
    if (isLiveRunning) {
        // A running item that is not a live item gets no status row at all.
        if (isLiveItem) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                UI.Spacer(9.dp)
                UI.TextView(
                    getLocalized("ExpPageLiveNowBanner"),
                    style = AppTextStyle.body9,
                    color = AppColor.accent1
                )
                UI.Spacer(7.dp)
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .size(7.dp)
                        .background(AppColor.accent4)
                )
                UI.Spacer(7.dp)
                UI.TextView(
                    getLocalized("ExpPageLiveElapsedCountdown"),
                    style = AppTextStyle.body9,
                    color = AppColor.accent2,
                )
                UI.TextView(
                    timeLeftText,
                    style = AppTextStyle.body9,
                    color = AppColor.accent2,
                )
                UI.Spacer(9.dp)
            }
        }
    } else {
        // Before the start, the row shows the day of the week, the date and the time in foreground
        // color, followed by the countdown in the accent color.
        Row(verticalAlignment = Alignment.CenterVertically) {
            UI.Spacer(9.dp)
            val locDate = time.getPublishDateDayOfWeek()
            val date = time.getPublishDateString()
            val hour = time.getPublishDateTimeString()
            UI.TextView(
                locDate,
                style = AppTextStyle.body9,
                color = AppColor.foreground1
            )
            UI.Spacer(3.dp)
            UI.TextView(
                date,
                style = AppTextStyle.body9,
                color = AppColor.foreground1
            )
            UI.Spacer(3.dp)
            UI.TextView(
                hour,
                style = AppTextStyle.body9,
                color = AppColor.foreground1
            )
            UI.Spacer(7.dp)
            UI.TextView(
                timeLeftText,
                style = AppTextStyle.body9,
                color = AppColor.accent1,
            )
            UI.Spacer(9.dp)
        }

    }
}
