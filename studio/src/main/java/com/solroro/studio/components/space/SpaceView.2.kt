/*
 * Shows a full-screen overlay where the user picks the camera or the gallery to add a post, or
 * dismisses the choice. A dimmed backdrop fills the screen and calls onCancel when tapped. Above
 * it, a two-option capsule and a close button slide up from the bottom. The back key also calls
 * onCancel. The composable never hides itself, so the caller must remove it from composition after
 * any callback fires.
 */
package com.solroro.studio.components.space

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.compose.modifiers.noRippleClickable

/**
 * When hasNavigationBar is true, the selector sits UI.navBarHeight plus 8dp above the bottom edge,
 * so it clears the bar; otherwise it sits only 8dp up.
 */
@Composable
fun PostMethodSelectorView(
    hasNavigationBar: Boolean,
    onCancel: () -> Unit,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
) {
    // Starts false so that AnimatedVisibility sees a change to true and runs its enter animation;
    // starting at true would show the selector at once with no animation.
    var visible by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once after the first composition and is not restarted on
    // recomposition.
    LaunchedEffect(Unit) { visible = true }

    // Later children of a Box are drawn above earlier ones and get touches first, so the buttons
    // take their own taps while other taps fall through to the backdrop.
    Box(Modifier.fillMaxSize()) {
        // Dimmed background
        Box(
            Modifier
                .fillMaxSize()
                .background(AppColor.blackOverlayColor)
                .noRippleClickable(onCancel)
        )

        // Selector with animation
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = if (hasNavigationBar) UI.navBarHeight + 8.dp else 8.dp),
            enter = fadeIn(NavigationTransition.spaceButtonAppearAnimationSpec())
                .plus(slideIn(NavigationTransition.spaceButtonAppearAnimationSpec()) { IntOffset(0, it.height) })
        ) {
            // This content fades in while sliding up from an offset equal to its own full height,
            // with both using the same animation spec.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Selector button (capsule with 2 options)
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .width(212.dp)
                        .height(70.dp)
                        .clip(RoundedCornerShape(35.dp))
                        .background(AppColor.accent5)
                ) {
                    // Camera button
                    Box(
                        Modifier.fillMaxSize().weight(1f).noRippleClickable(onCameraClick)
                    ) {
                        // Each half has weight 1f in the 212dp row, so each is 106dp wide. The 3dp
                        // start and top padding shifts this content toward the middle and down.
                        AddPostSelectorButtonContent(
                            getLocalized("SpaceAddPostCameraButton"),
                            R.drawable.space_add_post_selector_camera,
                            Modifier.align(Alignment.Center).padding(start = 3.dp, top = 3.dp)
                        )
                    }
                    // Gallery button
                    Box(
                        Modifier.fillMaxSize().weight(1f).noRippleClickable(onGalleryClick)
                    ) {
                        // Mirrors the camera half: the 3dp end padding shifts this content toward
                        // the middle, and the top padding shifts it down.
                        AddPostSelectorButtonContent(
                            getLocalized("SpaceAddPostGalleryButton"),
                            R.drawable.space_add_post_selector_gallery,
                            Modifier.align(Alignment.Center).padding(top = 3.dp, end = 3.dp)
                        )
                    }
                }

                // Fixed 7dp gap between the capsule and the 44dp close target below it.
                Spacer(Modifier.height(7.dp))

                // Dismiss button
                Box(
                    modifier = Modifier.size(44.dp).noRippleClickable(onCancel),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        painter = painterResource(R.drawable.space_post_method_close),
                        contentDescription = null
                    )
                }
            }
        }
    }

    // Close on back press
    BackHandler { onCancel() }
}
