/*
 * Provides a ViewModelProvider factory that builds PhotoEditorViewModel around the AssetManager it
 * is given.
 */
package com.solroro.studio.screens.photoEditor

import android.content.res.AssetManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Builds PhotoEditorViewModel with the app's AssetManager.
 */
class PhotoEditorViewModelFactory(private val assetManager: AssetManager) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never consulted; each call returns a new PhotoEditorViewModel.
        return PhotoEditorViewModel(assetManager) as T
    }
}
