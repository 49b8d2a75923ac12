/*
 * Wraps the state's onIsLoadingChanged as a bound function reference for use as a callback.
 */
package com.solroro.studio.components.videoView

@Suppress("FunctionName")
internal inline fun OnIsLoadingChangedFunction(receiver: VideoControlsState) = receiver::onIsLoadingChanged
