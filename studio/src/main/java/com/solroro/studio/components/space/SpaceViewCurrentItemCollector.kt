/*
 * Collects an Int flow and passes each emitted value, in emission order, to the listener's
 * currentItemUpdated.
 */
package com.solroro.studio.components.space

import kotlinx.coroutines.flow.FlowCollector

private class SpaceViewCurrentItemCollector(
    private val uiState: SpaceUIState
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        uiState.listener.currentItemUpdated(value)
    }
}
