/*
 * Shows a full-width background image chosen by SubscribeScreenBgImageState, fading it from
 * transparent to opaque over 200 ms once Coil finishes loading, whether loading succeeded or
 * failed. The measured pixel height is passed to onHeightChanged on every size change, and
 * imageLoaded is called from the load-state callback.
 */
package com.solroro.studio.screens.subscribe.components

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter

@Composable
fun SubscribeScreenBgImage(
    imageLoaded: () -> Unit,
    onHeightChanged: (height: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so that the state's init, which advances and saves the stored index, runs once
    // per entry into composition rather than on every recomposition.
    val state = remember { SubscribeScreenBgImageState() }

    var loaded by remember { mutableStateOf(false) }
    // Animates alpha from 0 to 1 over 200 ms with no delay once loaded becomes true; it never
    // fades back, because loaded is only ever set to true.
    val imageAlpha by animateFloatAsState(
        targetValue = if (loaded) {
            1f
        } else {
            0f
        },
        animationSpec = tween(
            200, 0, LinearOutSlowInEasing
        ),
        label = ""
    )

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AsyncImage(
            model = state.imageUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(
                    imageAlpha
                ).onSizeChanged {
                    // Reported in pixels each time the measured size changes, including the first
                    // measurement.
                    onHeightChanged(it.height)
                },
            onState = { loadState: AsyncImagePainter.State ->
                if (loadState is AsyncImagePainter.State.Error ||
                    loadState is AsyncImagePainter.State.Success
                ) {
                    loaded = true
                    // Called on every Success or Error state it receives; the loaded flag does not
                    // guard it.
                    imageLoaded()
                }
            },
            contentScale = ContentScale.FillWidth,
        )
    }
}
