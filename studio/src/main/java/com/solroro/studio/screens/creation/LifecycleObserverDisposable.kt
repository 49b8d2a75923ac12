/*
 * Ties a lifecycle observer's registration to a DisposableEffect, so the observer stops getting
 * events once the effect is disposed.
 */
package com.solroro.studio.screens.creation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * OnLifecycleEvent의 DisposableEffectResult — 폐기 시 옵저버를 제거한다.
 */
private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect's keys change or it leaves composition.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
