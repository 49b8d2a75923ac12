/*
 * Process-wide holder whose mutable wasStarted flag starts false.
 */
package com.solroro.canvas.View.Activity

object StartObject {
    var wasStarted = false
}
