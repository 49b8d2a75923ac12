/*
 * Wraps a single Event, so equality and copying follow that event.
 */
package com.solroro.canvas.Model.DataModels

data class EventDataModel(
    val event: Event
) {

}
