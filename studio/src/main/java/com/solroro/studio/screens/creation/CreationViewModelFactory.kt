/*
 * Builds the creation screen's view model for ViewModelProvider from a navigation id string.
 */
package com.solroro.studio.screens.creation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solroro.studio.screens.creation.model.CreationNavParams

class CreationViewModelFactory(
    private val creationNavParamsId: String
) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The modelClass argument is ignored, so the unchecked cast holds only when
        // CreationViewModel is the requested type.
        return CreationViewModel(CreationNavParams.Id(creationNavParamsId)) as T
    }
}
