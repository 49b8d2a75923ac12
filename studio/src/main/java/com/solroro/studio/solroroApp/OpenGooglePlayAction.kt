/*
 * Wraps the view model's openGooglePlay call as a no-argument callback.
 */
package com.solroro.studio.solroroApp

private class OpenGooglePlayAction(
    private val receiver: SolroroAppViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.openGooglePlay()
    }
}
