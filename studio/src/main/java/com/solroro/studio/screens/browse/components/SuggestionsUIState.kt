/*
 * Keeps the state for a suggestions list: a lazy list state, an observable list of suggestion
 * strings, and a tap listener. The top rectangle's alpha is derived from the list's first visible
 * index and scroll offset, so it recomputes when those scroll values change.
 */
package com.solroro.studio.screens.browse.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.utils.compose.toPx
import kotlin.math.min

class SuggestionsUIState(
  public val listener: Listener,
  public val topRectHeight: Dp,
) {
  private val suggestionsFirstVisibleItemIndex: Int
    get() = suggestionsListState.firstVisibleItemIndex

  private val suggestionsFirstVisibleItemScrollOffset: Int
    get() = suggestionsListState.firstVisibleItemScrollOffset

  public val itemsVerticalSpacing: Dp = 10.dp
  public val suggestionsListState: LazyListState = LazyListState()

  /**
   * Fade length converted to pixels once at construction, because scroll offsets are compared in
   * raw pixels.
   */
  private val scrollAnimationOffset: Float = 40.dp.toPx()

  // Fades the top rectangle in over the first scrollAnimationOffset pixels of the first item.
  public val suggestionsTopRectangleAlpha: State<Float> = derivedStateOf {
    if (suggestionsFirstVisibleItemIndex == 0) {
      if (suggestionsFirstVisibleItemScrollOffset > scrollAnimationOffset) {
        1.0f
      } else if (suggestionsFirstVisibleItemScrollOffset < 0) {
        0.0f
      } else {
        // Example: if the fade spans 100 px and the first item is scrolled 25 px, alpha is 0.25.
        min(1.0f, suggestionsFirstVisibleItemScrollOffset / scrollAnimationOffset)
      }
    } else {
      // Once the first item has scrolled out of view, the rectangle stays fully opaque.
      1.0f
    }
  }
  /**
   * Snapshot-backed list, so adding or removing strings recomposes whatever reads it.
   */
  public val suggestionsItems: MutableList<String> = mutableStateListOf<String>()

  public fun interface Listener {
    public fun onSuggestionTap(text: String)

  }
}
