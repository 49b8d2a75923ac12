package com.solroro.studio.screens.creation

// 회전 버튼 onClick → 뷰모델로 위임 (인스턴스 타깃)
internal class RotateVideoClickAction(
    private val model: CreationViewModel,
) : () -> Unit {
    /**
     * Holds the model instance, so each click reaches the same CreationViewModel.
     */
    override fun invoke() {
        model.onRotateVideoBtn()
    }
}
