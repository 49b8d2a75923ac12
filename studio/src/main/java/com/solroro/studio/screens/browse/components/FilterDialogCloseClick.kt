/*
 * Turns the filter listener's close event into a function; invoke and invokeClick both call
 * onCloseClick.
 */
package com.solroro.studio.screens.browse.components

internal class FilterDialogCloseClick(
  private val listener: FilterUIState.Listener,
) : Function0<Unit> {
  public override operator fun invoke() {
    this.listener.onCloseClick()
  }

  public fun invokeClick() {
    this.listener.onCloseClick()
  }
}
