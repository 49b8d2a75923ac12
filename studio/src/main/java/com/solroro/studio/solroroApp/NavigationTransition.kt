/*
 * Supplies the enter and exit animations for each navigation style, with one pair for forward
 * moves and a mirrored pair for pops. Each enum constant picks its four animations through
 * exhaustive `when` getters, so a new constant will not compile until all four branches are
 * filled. The getters draw on shared values in the companion object. Most of those values use a
 * 200 ms tween with `LinearOutSlowInEasing`, while the vertical easing slides run for 660 ms on a
 * custom bezier curve. The companion also builds the tween specs used for the button appearance
 * animations.
 */
package com.solroro.studio.solroroApp

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

/**
 * `SlideHorizontally` and `SlideHorizontallyLTR` are mirror images, so every branch of one swaps
 * left and right against the other.
 */
enum class NavigationTransition {
    Identity,
    Fade,
    SlideHorizontally,
    SlideHorizontallyLTR,
    SlideVertically,
    SlideInVerticallyFadeOut,
    ;

    /**
     * Slide offsets come from the measured size: for a 1080 px wide screen,
     * `slideInRightAnimation` starts the content at +1080 and moves it to 0.
     */
    val enterTargetTransition: EnterTransition
        get() = when (this) {
            Identity -> EnterTransition.None
            Fade -> fadeEnter
            SlideHorizontally -> slideInRightAnimation
            SlideHorizontallyLTR -> slideInLeftAnimation
            SlideVertically -> slideInVerticallyAnimation
            SlideInVerticallyFadeOut -> slideInVerticallyEasingAnimation
        }

    val exitTargetTransition: ExitTransition
        get() = when (this) {
            Identity -> ExitTransition.None
            Fade -> fadeExit
            SlideHorizontally -> slideOutLeftAnimation
            SlideHorizontallyLTR -> slideOutRightAnimation
            // `identityExit` moves the old content only 1 px, so it stays in view for 200 ms
            // instead of vanishing at once.
            SlideVertically -> identityExit
            SlideInVerticallyFadeOut -> fadeExit
        }

    /**
     * Pops reverse the forward direction: for `SlideHorizontally`, the returning screen comes in
     * from the left while the other leaves to the right.
     */
    val enterPopInitialTransition: EnterTransition
        get() = when (this) {
            Identity -> EnterTransition.None
            Fade -> fadeEnter
            SlideHorizontally -> slideInLeftAnimation
            SlideHorizontallyLTR -> slideInRightAnimation
            SlideVertically -> identityEnter
            SlideInVerticallyFadeOut -> fadeEnter
        }

    val exitPopInitialTransition: ExitTransition
        get() = when (this) {
            Identity -> ExitTransition.None
            Fade -> fadeExit
            SlideHorizontally -> slideOutRightAnimation
            SlideHorizontallyLTR -> slideOutLeftAnimation
            // The vertical pop slides the leaving content down by its own height, undoing
            // `slideInVerticallyAnimation`.
            SlideVertically -> slideOutVerticalAnimation
            SlideInVerticallyFadeOut -> fadeExit
        }

    companion object {
        /**
         * The value is in milliseconds and is shared by every tween built with `animation()`.
         */
        const val animationDuration = 200
        /**
         * Being generic lets one builder serve both the offset-based slides and the float-based
         * fades.
         */
        private fun <T> animation(): TweenSpec<T> =
            tween(durationMillis = animationDuration, easing = LinearOutSlowInEasing)

        /**
         * The offset lambda ignores the size and always returns -1 px, so this enter barely moves.
         */
        private val identityEnter = slideInVertically(animation()) { -1 }
        private val identityExit = slideOutVertically(animation()) { -1 }

        val fadeEnter = fadeIn(
            animationSpec = animation(),
            initialAlpha = 0f,
        )

        val fadeExit = fadeOut(
            animationSpec = animation(),
            targetAlpha = 0f,
        )

        val slideInLeftAnimation =
            slideInHorizontally(animation()) { width -> -width }

        val slideOutRightAnimation =
            slideOutHorizontally(animation()) { width -> width }

        val slideOutLeftAnimation =
            slideOutHorizontally(animation()) { width -> -width }

        val slideInRightAnimation =
            slideInHorizontally(animation()) { width -> width }

        val slideInVerticallyAnimation =
            slideInVertically(animation()) { height -> height }

        val slideOutVerticalAnimation =
            slideOutVertically(animation()) { height -> height }

        /**
         * With a 660 ms duration and control points (0, 0.6), (0, 1), most of the rise happens
         * early and the motion then settles slowly.
         */
        val slideInVerticallyEasingAnimation =
            slideInVertically(
                animationSpec = tween(
                    durationMillis = 660,
                    easing = CubicBezierEasing(0f, 0.6f, 0f, 1f),
                ),
            ) { height -> height }

        val slideOutVerticallyEasingAnimation =
            slideOutVertically(
                animationSpec = tween(
                    durationMillis = 660,
                    easing = CubicBezierEasing(0f, 0.6f, 0f, 1f),
                ),
            ) { height -> height }

        /**
         * `delay` postpones the start in milliseconds; the default of 0 starts it immediately.
         */
        fun <T> spaceButtonAppearAnimationSpec(delay: Int = 0): TweenSpec<T> {
            return tween(
                durationMillis = 660,
                delayMillis = delay,
                easing = CubicBezierEasing(0.11f, 0.53f, 0f, 1f),
            )
        }

        /**
         * This spec is shorter, at 500 ms, and follows a different curve from the space button
         * spec.
         */
        fun <T> subscribeButtonAppearAnimationSpec(delay: Int = 0): TweenSpec<T> {
            return tween(
                durationMillis = 500,
                delayMillis = delay,
                easing = CubicBezierEasing(0.14f, 1.0f, 0.34f, 1.0f),
            )
        }
    }
}
