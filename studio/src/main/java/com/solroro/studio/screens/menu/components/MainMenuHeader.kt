/*
 * Draws the main menu's profile header: the avatar, the user's name, an optional subtitle, a
 * membership label and a thin divider below. The avatar area runs one press at a time. A completed
 * tap fades a dark overlay over the picture and then calls the supplied action. A cancelled press
 * skips the action and only resets the overlay. The crown and membership label appear only for the
 * Member and Trial statuses. All sizes and spacings are fixed dp values.
 */
package com.solroro.studio.screens.menu.components

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.ImageView
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.localized

/**
 * The state here only drives the press feedback. Everything else is drawn straight from the
 * parameters on each recomposition.
 */
@Composable
fun MainMenuHeader(
    uri: Uri?,
    username: String,
    subtitle: String? = "",
    userStatus: AuthenticationSvc.UserStatus,
    avatarClickAction: () -> Unit,
) {
    // Blocks a second press while one is still being handled, so overlapping touches never start a
    // second animation or action.
    var avatarClickDetected by remember { mutableStateOf(false) }
    // Runs from 0 to 1 and sets the overlay's opacity. It is remembered so it keeps its value
    // across recompositions while a press is in progress.
    val avatarOverlayAnimationProgress = remember { Animatable(0f) }
    // The gesture handler below is not restarted on recomposition, so it calls the latest action.
    val currentAvatarClickAction by rememberUpdatedState(avatarClickAction)

    Column {
        // 상단 영역 (프로필, 닉네임 등)
        Column(modifier = Modifier.padding(start = 40.dp)) {
            // 프로필 이미지 및 편집 버튼
            Box(
                modifier = Modifier
                    .width(87.dp)
                    .height(92.dp)
                    .pointerInput(Unit) {
                        // The press handler works in order: it returns at once if a press is
                        // already active, then sets the flag and suspends until the finger lifts
                        // or the gesture is cancelled. Either way, it ends by clearing the flag
                        // and snapping the overlay back to transparent.
                        detectTapGestures(onPress = {
                            if (avatarClickDetected) return@detectTapGestures
                            avatarClickDetected = true

                            val released = tryAwaitRelease()
                            if (released) {
                                // animateTo suspends for the full 250 ms, so the action runs only
                                // once the overlay has fully faded in.
                                avatarOverlayAnimationProgress.animateTo(1f, tween(250))
                                currentAvatarClickAction()
                            }

                            avatarClickDetected = false
                            avatarOverlayAnimationProgress.snapTo(0f)
                        })
                    }
            ) {
                // 3단 이미지 레이어
                if (uri == null) {
                    // With no picture URI, the placeholder drawable fills the same 58 dp slot, 18
                    // dp from the top, as a loaded picture would.
                    Image(
                        painter = painterResource(id = R.drawable.menu_main_profile_picture_placeholder),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 18.dp)
                            .size(58.dp)
                    )
                } else {
                    // A loaded picture is clipped to a circle so it matches the overlay's shape
                    // exactly.
                    ImageView(
                        uri = uri,
                        modifier = Modifier
                            .padding(top = 18.dp)
                            .size(58.dp)
                            .clip(CircleShape)
                    )
                }

                // The overlay uses the same padding, size and circular clip as the picture, so it
                // covers only the avatar. Its opacity is progress × 0.75: at progress 0.5 it is
                // 0.375, and it never goes above 0.75.
                Box(
                    modifier = Modifier
                        .padding(top = 18.dp)
                        .size(58.dp)
                        .clip(CircleShape)
                        .alpha(avatarOverlayAnimationProgress.value * 0.75f)
                        .background(AppColor.midtone1)
                )

                // The edit badge sits in a 44 dp box at the bottom-right corner, inset 7 dp from
                // the right edge.
                Box(
                    modifier = Modifier
                        .padding(end = 7.dp)
                        .size(44.dp)
                        .align(Alignment.BottomEnd)
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.menu_main_profile_picture_edit),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                    )
                }

                // 왕관 (멤버/체험판일 경우)
                if (userStatus == AuthenticationSvc.UserStatus.Member || userStatus == AuthenticationSvc.UserStatus.Trial) {
                    // The crown sits in a 44 dp box at the top-right corner of the avatar area. It
                    // is drawn only for Member or Trial.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .align(Alignment.TopEnd)
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.menu_crown),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.Center)
                        )
                    }
                }
            }

            // 닉네임
            with(UI) { Spacer(11.dp) }
            // The name is kept to one line, and longer names end in an ellipsis.
            UI.TextView(
                text = username,
                style = AppTextStyle.h4,
                color = AppColor.foreground1,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // 부제목
            if (subtitle != "") {
                // The subtitle block is skipped only when the subtitle equals the empty string,
                // which is also the default value.
                with(UI) { Spacer(3.dp) }
                UI.TextView(
                    text = subtitle.orEmpty(),
                    style = AppTextStyle.body2,
                    color = AppColor.midtone1,
                    modifier = Modifier.alpha(0.7f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // 멤버십 타입
            if (userStatus == AuthenticationSvc.UserStatus.Member || userStatus == AuthenticationSvc.UserStatus.Trial) {
                with(UI) { Spacer(15.dp) }
                // Inside this branch, any status other than Member must be Trial. So the
                // "MenuUserTypeTrial" key is used only for trial users.
                UI.TextView(
                    text = (if (userStatus == AuthenticationSvc.UserStatus.Member) "MenuUserTypeMember" else "MenuUserTypeTrial").localized,
                    style = AppTextStyle.button6,
                    color = AppColor.foreground1,
                )
            }

            // This fixed gap separates the header content from the divider below it.
            with(UI) { Spacer(44.dp) }
        }

        // 하단 구분선
        Divider(
            modifier = Modifier.alpha(0.3f),
            color = AppColor.midtone1,
            thickness = Dp.Hairline
        )
    }
}
