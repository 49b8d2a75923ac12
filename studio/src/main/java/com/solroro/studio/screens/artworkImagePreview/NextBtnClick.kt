/*
 * Wraps onNextBtnClick of an ArtworkImagePreviewUIState as a no-argument callback; invoke casts
 * the bound receiver, which must be that type.
 */
package com.solroro.studio.screens.artworkImagePreview

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NextBtnClick(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, ArtworkImagePreviewUIState::class.java, "onNextBtnClick", "onNextBtnClick()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as ArtworkImagePreviewUIState).onNextBtnClick()
    }
}
