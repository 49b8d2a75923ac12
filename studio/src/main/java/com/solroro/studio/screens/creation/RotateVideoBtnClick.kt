/*
 * Turns the creation model's rotate-video action into a no-argument callback.
 */
package com.solroro.studio.screens.creation

private class RotateVideoBtnClick(
    private val model: CreationViewModel,
) : () -> Unit {
    override fun invoke() {
        model.onRotateVideoBtn()
    }
}
