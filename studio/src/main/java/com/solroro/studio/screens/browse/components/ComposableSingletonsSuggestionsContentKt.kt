/*
 * Holds one reusable lazy-list item lambda whose only content is SuggestionsHeader.
 */
package com.solroro.studio.screens.browse.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSuggestionsContentKt {
  internal val lambda360648853: @Composable LazyItemScope.() -> Unit = {
    SuggestionsHeader()
  }
}
