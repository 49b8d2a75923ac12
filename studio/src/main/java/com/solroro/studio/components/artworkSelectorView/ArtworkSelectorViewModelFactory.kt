/*
 * Supplies ViewModelProvider with an ArtworkSelectorViewModel built from a nullable experience, a
 * bottom padding that defaults to zero, and a selector mode.
 */
package com.solroro.studio.components.artworkSelectorView

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.solroro.studio.models.domain.ExperienceDomainModel

class ArtworkSelectorViewModelFactory(
    private val experience: ExperienceDomainModel?,
    private val additionalContentBottomPadding: Dp = 0.dp,
    private val mode: ArtworkSelectorMode
) : ViewModelProvider.NewInstanceFactory() {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ArtworkSelectorViewModel(
            experience = experience,
            additionalContentBottomPadding = additionalContentBottomPadding,
            mode = mode
        ) as T
    }
}
