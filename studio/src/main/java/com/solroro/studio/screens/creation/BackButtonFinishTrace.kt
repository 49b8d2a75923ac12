package com.solroro.studio.screens.creation

/**
 * onBackButton에서 사용하는 finishTrace 함수 참조입니다.
 */
internal class BackButtonFinishTrace(
    private val receiver: CreationViewModel,
) : Function0<Unit> {
    /**
     * Calls finishTrace on the receiver each time it is invoked; it holds no state of its own.
     */
    override fun invoke() = receiver.finishTrace()
}
