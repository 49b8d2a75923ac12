/*
 * Bundles the callbacks for a pinch-to-zoom gesture. Starting a zoom passes the receiver-scoped
 * composable content, an Offset and three float Animatables to onZoomStart. Cancelling uses two
 * separate callbacks, beforeZoomCancel and onZoomCancel.
 */
package com.solroro.studio.components.pinchToZoomImage

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset

class PinchToZoomController(
    val onZoomStart: (
        @Composable PinchToZoomContentBoxScope.() -> Unit,
        Offset,
        Animatable<Float, AnimationVector1D>,
        Animatable<Float, AnimationVector1D>,
        Animatable<Float, AnimationVector1D>
    ) -> Unit,
    val onZoomCancel: () -> Unit,
    val beforeZoomCancel: () -> Unit
)
