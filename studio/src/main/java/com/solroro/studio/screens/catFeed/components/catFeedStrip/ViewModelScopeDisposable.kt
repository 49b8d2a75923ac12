/*
 * Effect cleanup that cancels the view model's coroutine scope when it is disposed, which ends
 * every coroutine launched in that scope.
 */
package com.solroro.studio.screens.catFeed.components.catFeedStrip

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel

class ViewModelScopeDisposable(
    private val viewModel: CatFeedStripViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.viewModelScope.cancel()
    }
}
