/*
 * Turns the filter listener's clear-all event into a function; invoke and invokeClick both call
 * onClearAllClick.
 */
package com.solroro.studio.screens.browse.components

internal class FilterDialogClearAllClick(
  private val listener: FilterUIState.Listener,
) : Function0<Unit> {
  public override operator fun invoke() {
    this.listener.onClearAllClick()
  }

  public fun invokeClick() {
    this.listener.onClearAllClick()
  }
}
