/*
 * Adapts PhotoEditorViewModel.onBackgroundBtnClick into a no-argument Kotlin callback that a
 * clickable modifier can run.
 */
package com.solroro.studio.screens.photoEditor

class BackgroundButtonClick(private val viewModel: PhotoEditorViewModel) : Function0<Unit> {

    override fun invoke() {
        viewModel.onBackgroundBtnClick()
    }
}
