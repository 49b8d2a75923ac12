/*
 * Immutable holder of the zoom and offset values given to content.
 */
package com.solroro.studio.utils.compose

internal data class ZoomableBoxScopeImpl(
    override val scale: Float,
    override val offsetX: Float,
    override val offsetY: Float,
) : ZoomableBoxScope
