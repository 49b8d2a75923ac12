/*
 * Forwards each Boolean collected from a flow to CreationViewModel.onPictureInPictureModeChanged,
 * one call per emitted value.
 */
package com.solroro.studio.screens.creation

import kotlinx.coroutines.flow.FlowCollector

internal class PictureInPictureCollector(
    private val model: CreationViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        model.onPictureInPictureModeChanged(value)
    }
}
