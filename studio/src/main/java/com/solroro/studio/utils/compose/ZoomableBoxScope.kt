package com.solroro.studio.utils.compose

/**
 * [ZoomableBox]의 content 람다에 receiver로 제공되며,
 * 현재 줌/오프셋 상태(scale, offsetX, offsetY)에 접근할 수 있습니다.
 */
interface ZoomableBoxScope {
    /**
     * This is a multiplier in the range 1 to maxScale.
     */
    val scale: Float
    /**
     * These are pixel translations that are already clamped, so content never pans past its scaled
     * edges.
     */
    val offsetX: Float
    val offsetY: Float
}
