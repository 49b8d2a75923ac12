/*
 * Wraps a click callback as a function; invoke and invokeClick both just run it.
 */
package com.solroro.studio.screens.browse.components

internal class ArtistButtonClick(
  private val onClick: Function0<Unit>,
) : Function0<Unit> {
  public override operator fun invoke() {
    this.onClick.invoke()
  }

  public fun invokeClick() {
    this.onClick.invoke()
  }
}
