/*
 * Passes both arguments unchanged and in the same order: the preview Uri, which may be null, and
 * the flag for whether the recorder is prepared.
 */
package com.solroro.studio.screens.creation

import android.net.Uri

// 스마트 트레이스 도움말 메시지 탭을 CreationViewModel로 위임한다.
internal class SmartTraceHelpMessageTapReference(
    private val receiver: CreationViewModel,
) : (Uri?, Boolean) -> Unit {
    override fun invoke(previewTempUri: Uri?, recorderPrepared: Boolean) {
        receiver.onSmartTraceHelpMessageTap(previewTempUri, recorderPrepared)
    }
}
