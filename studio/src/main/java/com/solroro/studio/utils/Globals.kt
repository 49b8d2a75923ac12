/*
 * Keeps app-wide values in a companion object: developer toggles and the fixed pixel sizes for
 * camera preview and timelapse recording, plus a smaller 768 by 1024 timelapse size.
 */
package com.solroro.studio.utils

import android.util.Size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 앱 전체에서 사용하는 전역 변수 및 상태 관리 클래스
 */
class Globals {

    companion object {
        // 개발자 모드
        var devMode = false

        /**
         * It is backed by Compose state, so composables that read it recompose when it changes.
         */
        var testVideoSpeedEnabled by mutableStateOf(false)

        val cameraPreviewResolution = Size(960, 1280)
        val timelapseRecordingResolution = Size(960, 1280)
        val safeTimelapseRecordingResolution = Size(768, 1024)

        val IS_DEBUGABLE: Boolean
            get() = devMode

        val testExpPageAppearanceAnimations: Boolean
            get() = devMode && false
    }
}
