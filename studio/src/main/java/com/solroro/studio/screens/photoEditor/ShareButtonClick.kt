/*
 * Adapts PhotoEditorViewModel.onShareBtnClick into a no-argument Kotlin callback that a clickable
 * modifier can run.
 */
package com.solroro.studio.screens.photoEditor

class ShareButtonClick(private val viewModel: PhotoEditorViewModel) : Function0<Unit> {

    override fun invoke() {
        viewModel.onShareBtnClick()
    }
}
