/*
 * Shows an image loaded by Coil inside a Box whose background starts as a placeholder colour, and
 * fades the whole Box in once loading succeeds. The Uri overload checks Coil's disk cache and, on
 * a hit, tells the painter overload to skip the fade. The painter overload remembers an alpha
 * animation, a pending flag and the background colour across recompositions. A success while not
 * visible only sets the flag, and the image fades in once visible becomes true.
 */
package com.solroro.studio.components

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.Coil
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.decode.DataSource
import com.solroro.studio.theme.LocalColors

/**
 * 디자인 토큰 기본값(placeholder)과 함께 uri 이미지를 표시하는 공통 이미지 컴포넌트.
 * 디스크 캐시에 이미 있는 uri 는 fade 애니메이션 없이 바로 표시한다.
 */
@Composable
fun ImageView(
    uri: Uri?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    visible: Boolean = true,
    fillWidth: Boolean = false,
    placeholderColor: Color = LocalColors.current.loadingImagePlaceholderColor,
    skipFade: Boolean = false,
    successBackgroundColor: Color? = null,
    content: @Composable BoxScope.() -> Unit = {}
) {
    // 디스크 캐시 스냅샷이 있으면 캐시된 이미지로 본다.
    val isDiskCached = if (uri != null) {
        val context = LocalContext.current
        // The uri string is the cache key, and the snapshot is closed by use. Only a non-null data
        // path counts as a hit. This lookup is not remembered, so it runs on every recomposition.
        Coil.imageLoader(context).diskCache?.openSnapshot(uri.toString())?.use { it.data } != null
    } else {
        false
    }
    ImageView(
        painter = rememberAsyncImagePainter(model = uri, contentScale = scale),
        modifier = modifier,
        scale = scale,
        visible = visible,
        fillWidth = fillWidth,
        placeholderColor = placeholderColor,
        skipFade = skipFade || isDiskCached,
        content = content,
        successBackgroundColor = successBackgroundColor
    )
}

/**
 * AsyncImagePainter 를 받아 표시하는 공통 이미지 컴포넌트.
 *
 * 공통 포인트:
 * - MEMORY/MEMORY_CACHE: 캐시 히트 시 fade 애니메이션 없이 즉시 표시
 * - DISK/NETWORK: fade 애니메이션 적용하여 자연스럽게 전환
 * - skipFade = true 면 애니메이션 없이 항상 불투명하게 표시
 */
@Composable
fun ImageView(
    painter: AsyncImagePainter,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    visible: Boolean = true,
    fillWidth: Boolean = false,
    placeholderColor: Color = LocalColors.current.loadingImagePlaceholderColor,
    skipFade: Boolean = false,
    content: @Composable BoxScope.() -> Unit = {},
    successBackgroundColor: Color? = null
) {
    // Alpha starts at 0, so when skipFade is false the placeholder background is hidden too until
    // an effect below raises it.
    val imageAlpha = remember { Animatable(0f) }
    // The SideEffect sets this flag when a load succeeds while hidden, and the launched effect
    // clears it.
    var displayPending by remember { mutableStateOf(false) }
    // This holds only the first placeholderColor, because remember has no key, so a later
    // placeholderColor argument is ignored.
    var backgroundColor by remember { mutableStateOf(placeholderColor) }

    Box(
        modifier = modifier
            .background(backgroundColor)
            .alpha(if (skipFade) 1f else imageAlpha.value)
    ) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = if (fillWidth) Modifier.fillMaxWidth() else Modifier.matchParentSize(),
            contentScale = scale
        )

        val state = painter.state
        if (state is AsyncImagePainter.State.Success) {
            if (successBackgroundColor != null) {
                // Writing state during composition schedules another recomposition that draws the
                // new background.
                backgroundColor = successBackgroundColor
            }
            content()
            if (!visible) {
                // 아직 표시하지 않을 때는 로드 완료만 기록해 두었다가 visible 이 되면 fade 로 표시한다.
                SideEffect { displayPending = true }
            } else {
                // With Unit as key, this runs once each time the branch enters composition.
                // Leaving the success or visible branch and coming back launches it again.
                LaunchedEffect(Unit) {
                    val animate = suspend {
                        imageAlpha.animateTo(1f, animationSpec = tween(durationMillis = 200, easing = LinearOutSlowInEasing))
                    }
                    val snap = suspend { imageAlpha.snapTo(1f) }
                    if (displayPending) {
                        displayPending = false
                        animate()
                    } else {
                        // For example, a MEMORY_CACHE hit jumps alpha straight to 1, while a
                        // NETWORK load animates from 0 to 1 over 200 ms.
                        when (state.result.dataSource) {
                            DataSource.MEMORY,
                            DataSource.MEMORY_CACHE -> {
                                snap()
                            }
                            DataSource.DISK,
                            DataSource.NETWORK -> {
                                animate()
                            }
                        }
                    }
                }
            }
        }
    }
}
