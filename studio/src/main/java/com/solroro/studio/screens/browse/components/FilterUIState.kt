/*
 * Holds the filter dialog's state: a listener for filter button, clear-all, close and apply
 * events, and an observable filter config that starts as null.
 */
package com.solroro.studio.screens.browse.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.models.domain.ExperienceFilterButtonDomainModel
import com.solroro.studio.models.domain.ExperienceFilterConfigDomainModel

/**
 * Only listener is a constructor property, so equals, hashCode and copy ignore filterConfig, and a
 * copy starts with a null config.
 */
data class FilterUIState(
  public val listener: Listener,
) {
  /**
   * Backed by Compose snapshot state, so readers recompose when a new config is assigned.
   */
  public var filterConfig: ExperienceFilterConfigDomainModel?
    by mutableStateOf<ExperienceFilterConfigDomainModel?>(null)

  public interface Listener {
    public fun onFilterButtonClick(filter: ExperienceFilterButtonDomainModel)

    public fun onClearAllClick()

    public fun onCloseClick()

    public fun onApplyClick()

  }
}
