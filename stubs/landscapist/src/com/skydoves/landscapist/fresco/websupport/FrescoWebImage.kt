// Stand-in for landscapist-fresco-websupport's FrescoWebImage, which the Maven registry does not
// serve: a Fresco SimpleDraweeView in Compose showing the controller the caller builds (animated
// WebP included). Only what the studio calls.
package com.skydoves.landscapist.fresco.websupport

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.view.SimpleDraweeView

@Composable
fun FrescoWebImage(
    controllerBuilder: () -> PipelineDraweeControllerBuilder,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { SimpleDraweeView(it) },
        modifier = modifier,
        update = { it.controller = controllerBuilder().setOldController(it.controller).build() }
    )
}
