/*
 * Minimal implementation of the content scope that only stores the overlay flag.
 */
package com.solroro.studio.components.pinchToZoomImage

class PinchToZoomContentBoxScopeImpl(override val isOverlay: Boolean) :
    PinchToZoomContentBoxScope
