/*
 * Shows a full-screen black splash with a horizontally centred animated logo and calls
 * onAnimationEnd once that animation stops. A remembered Fresco controller listener reads the
 * loaded image's size into a float state that sets the logo's aspect ratio, and hooks the stop
 * callback onto the animated drawable.
 */
package com.solroro.studio.solroroApp.components

import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.fresco.animation.drawable.BaseAnimationListener
import com.facebook.imagepipeline.image.ImageInfo
import com.skydoves.landscapist.fresco.websupport.FrescoWebImage

@Composable
fun SplashView(onAnimationEnd: () -> Unit) {
    val assetAspect = remember { mutableFloatStateOf(1f) }

    // Used only as Column weights, so only their ratio counts: 328/728 (about 45%) of the free
    // height goes above the logo and 400/728 (about 55%) goes below it.
    val statusBarTop = 328
    val statusBarBottom = 400
    val widthMultiplier = 0.46f

    // Adopts the asset's aspect ratio and reports when the splash animation stops
    val animationEndListener = remember {
        // Remembered without keys, so it keeps the onAnimationEnd from the first composition even
        // if a later composition passes another one.
        object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(
                id: String?,
                imageInfo: ImageInfo?,
                image: Animatable?
            ) {
                if (imageInfo != null) assetAspect.value =
                    imageInfo.width.toFloat() / imageInfo.height
                // Only an AnimatedDrawable2 gets the stop listener, so any other drawable never
                // triggers onAnimationEnd.
                if (image is AnimatedDrawable2) {
                    image.setAnimationListener(object : BaseAnimationListener() {
                        override fun onAnimationStop(drawable: Drawable) {
                            onAnimationEnd()
                        }
                    })
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.weight(statusBarTop.toFloat()))

        // Keyed on the listener so recompositions reuse the same builder; autoplay starts the
        // animation on load, which later leads to onAnimationStop.
        val createController = remember(animationEndListener) {
            {
                Fresco.newDraweeControllerBuilder()
                    .setUri("asset:///splash_logo.webp")
                    .setControllerListener(animationEndListener)
                    .setAutoPlayAnimations(true)
            }
        }

        FrescoWebImage(
            controllerBuilder = createController,
            modifier = Modifier
                .fillMaxWidth(widthMultiplier)
                .aspectRatio(assetAspect.value)
        )

        Spacer(modifier = Modifier.weight(statusBarBottom.toFloat()))
    }
}
