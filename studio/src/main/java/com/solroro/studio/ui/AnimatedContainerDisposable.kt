/*
 * DisposableEffect cleanup that sets the caller's shared flag to true on disposal; nothing here
 * sets it back.
 */
package com.solroro.studio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AnimatedContainerDisposable(private val alreadyShowed: MutableState<Boolean>) : DisposableEffectResult {
  override fun dispose() {
    alreadyShowed.value = true;
  }
}
