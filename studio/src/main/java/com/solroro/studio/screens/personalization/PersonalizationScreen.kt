/*
 * Renders the personalization screen as a scrolling column inside BaseScreen: title, subtitle, a
 * tappable circular avatar, the account email and status, a name field and a save button. All
 * displayed data comes from the one object returned by getPersonalizationUIState. Every user
 * action (avatar tap, name edit, save, screen becoming visible) goes to that object's listener
 * instead of being handled here, and the name field's focus is written back into the same object.
 * When the keyboard opens, the column scrolls by the keyboard's height so the lower controls stay
 * reachable.
 */
package com.solroro.studio.screens.personalization

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.ImageView
import com.solroro.studio.components.TransitionButton
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.compose.toPx
import com.solroro.studio.utils.getLocalized
import kotlin.math.roundToInt

@Composable
fun PersonalizationScreen() {

    // Every value below is read from this state object, and its mutable values are read through
    // .value, so this composable reads them again when they change.
    val uiState = getPersonalizationUIState()

    // Screen-visibility analytics go to the listener, so this composable does not track visibility
    // itself.
    ScreenLifecycleAnalyticsEvents(
        onScreenVisible = uiState.listener::onScreenVisible,
    )

    // The bottom inset of the IME is zero while the keyboard is hidden and grows as it opens. It
    // is converted to pixels because ScrollState works in pixels.
    val keyboardHeight = WindowInsets.ime.asPaddingValues().calculateBottomPadding().toPx()
    val scrollState = rememberScrollState()

    // Scroll the content up by the keyboard height while the keyboard is shown
    LaunchedEffect(keyboardHeight) {
        // The effect runs again each time the height changes, and scrollTo sets an absolute
        // position rather than adding to it. A keyboard of 812.6 px therefore scrolls to 813,
        // limited to the column's maximum scroll. When the keyboard closes the height is 0, so
        // nothing scrolls back.
        if (keyboardHeight > 0f) {
            scrollState.scrollTo(keyboardHeight.roundToInt())
        }
    }

    Box {
        BaseScreen(
            config = uiState.toolbarConfig,
            backgroundImageRes = R.drawable.app_background_b,
            showBackgroundImage = true,
            isLoading = uiState.isLoading.value
        ) {
            // The padding comes after verticalScroll, so the 50 dp side margins sit inside the
            // scrolling area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = 50.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This space matches the toolbar's height so the title starts below the toolbar.
                UI.Spacer(toolbarHeight)
                UI.Spacer(5.dp)
                UI.TextView(
                    getLocalized("PersonalizationTitleText"),
                    style = AppTextStyle.h6,
                    color = AppColor.accent2,
                    align = TextAlign.Center,
                )
                UI.Spacer(9.dp)
                UI.TextView(
                    getLocalized("PersonalizationSubtitleText"),
                    style = AppTextStyle.body9,
                    color = AppColor.midtone1,
                    align = TextAlign.Center
                )
                UI.Spacer(30.dp)
                Box {
                    Box(
                        modifier = Modifier.padding(
                            top = if (uiState.userStatus == AuthenticationSvc.UserStatus.Trial || uiState.userStatus == AuthenticationSvc.UserStatus.Member) {
                                23.dp
                            } else {
                                5.dp
                            }
                        )
                    ) {
                        TransitionButton(
                            action = uiState.listener::onEditAvatar,
                            modifier = Modifier.size(138.dp),
                            shape = CircleShape,
                            color = AppColor.accent3.copy(alpha = 0.75f)
                        ) {
                            // If either the URI holder or its value is null, the placeholder image
                            // is shown.
                            val avatarUri = uiState.selectedAvatarUri?.value
                            if (avatarUri != null) {
                                ImageView(
                                    avatarUri,
                                    modifier = Modifier.fillMaxSize()
                                )
                            } else {
                                Image(
                                    painter = painterResource(id = R.drawable.personalization_avatar_placeholder),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }
                        // This icon is drawn after the button, so it sits on top of it, in the
                        // bottom-right corner of the padded Box.
                        Image(
                            painter = painterResource(id = R.drawable.menu_main_profile_picture_edit),
                            contentDescription = null,
                            modifier = Modifier
                                .size(36.dp)
                                .align(Alignment.BottomEnd)
                        )
                    }
                    if (uiState.userStatus == AuthenticationSvc.UserStatus.Trial || uiState.userStatus == AuthenticationSvc.UserStatus.Member) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_crown),
                            contentDescription = null,
                            modifier = Modifier
                                .width(35.dp)
                                .height(28.dp)
                                .align(Alignment.TopCenter)
                        )
                    }
                }
                UI.Spacer(15.dp)
                // A single line with an ellipsis keeps long addresses from wrapping. The extra 20
                // dp inset makes the text narrower than the other rows.
                UI.TextView(
                    text = uiState.email,
                    style = AppTextStyle.body9,
                    color = AppColor.foreground1,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(horizontal = 20.dp),
                )
                if (uiState.userStatus == AuthenticationSvc.UserStatus.Trial || uiState.userStatus == AuthenticationSvc.UserStatus.Member) {
                    UI.Spacer(5.dp)
                    // This branch only runs for Trial or Member, so any status other than Member
                    // gets the trial label.
                    UI.TextView(
                        text = if (uiState.userStatus == AuthenticationSvc.UserStatus.Member) getLocalized("PersonalizationMemberUser") else getLocalized(
                            "PersonalizationTrialUser"
                        ),
                        style = AppTextStyle.body3,
                        color = AppColor.midtone1
                    )
                }
                UI.Spacer(40.dp)

                // Edits go to the listener rather than setting name directly, so the field shows
                // whatever name.value holds after the listener runs.
                UI.TextField(
                    text = uiState.name.value,
                    onValueChange = uiState.listener::onNameChanged,
                    textStyle = AppTextStyle.button5,
                    textColor = AppColor.foreground1,
                    placeholderStyle = AppTextStyle.button5,
                    placeholderColor = AppColor.midtone2.copy(alpha = 0.5f),
                    placeholder = uiState.namePlaceholder,
                    onFocusChange = { uiState.isNameTextFieldFocused.value = it },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    textAlign = TextAlign.Center
                )
                UI.Spacer(16.dp)
                // The button is always enabled, so any check of the name must happen in onSave.
                UI.Button.RoundedOrange(
                    text = getLocalized("PersonalizationSaveButtonText"),
                    action = uiState.listener::onSave,
                    enabled = true
                )
                UI.Spacer(20.dp)
            }
        }
    }
}
