/*
 * Hands ViewModelProvider a new CreationTraceViewModel whatever class is requested, so it should
 * only be used to request that type.
 */
package com.solroro.studio.screens.creation.components.creationTrace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds the trace view's CreationTraceViewModel.
 */
class CreationArViewModelFactory : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The provider calls this only when no instance exists yet for its store owner and key.
        return CreationTraceViewModel() as T
    }
}
