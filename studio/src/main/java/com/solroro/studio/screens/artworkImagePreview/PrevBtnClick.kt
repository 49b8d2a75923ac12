/*
 * Wraps onPrevBtnClick of an ArtworkImagePreviewUIState as a no-argument callback; invoke casts
 * the bound receiver, which must be that type.
 */
package com.solroro.studio.screens.artworkImagePreview

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PrevBtnClick(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, ArtworkImagePreviewUIState::class.java, "onPrevBtnClick", "onPrevBtnClick()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as ArtworkImagePreviewUIState).onPrevBtnClick()
    }
}
