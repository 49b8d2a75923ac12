/*
 * Receiver scope that tells pinch-to-zoom content whether it is drawn as an overlay.
 */
package com.solroro.studio.components.pinchToZoomImage

interface PinchToZoomContentBoxScope {
    val isOverlay: Boolean
}
