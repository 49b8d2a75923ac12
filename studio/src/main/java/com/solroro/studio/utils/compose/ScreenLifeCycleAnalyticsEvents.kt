package com.solroro.studio.utils.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/**
 * 특정 Composable 화면(Screen)이 나타나거나 사라질 때 분석 이벤트를 추적하도록 설정하는 Composable 함수입니다.
 *
 * 이 함수는 화면의 진입과 이탈 시점을 명확히 구분하여 분석 데이터를 수집합니다.
 * Composable이 처음 컴포지션(composition)에 진입할 때(`onScreenOpen`)와
 * 화면에서 완전히 제거될 때(`onScreenClose`)에 각각 콜백을 한 번씩 호출합니다.
 *
 * @param onScreenOpen 화면이 처음으로 나타났을 때 호출될 콜백 함수.
 * @param onScreenVisible 화면이 나타나고 400ms 뒤에 호출될 콜백 함수.
 * @param onScreenClose 화면이 컴포지션에서 완전히 제거될 때 호출될 콜백 함수.
 */
@Composable
fun ScreenLifecycleAnalyticsEvents(
    onScreenOpen: (() -> Unit)? = null,
    onScreenVisible: (() -> Unit)? = null,
    onScreenClose: (() -> Unit)? = null
) {

    // LaunchedEffect는 unit을 key로 사용하여, 이 Composable이 컴포지션에 처음 진입할 때 한 번만 실행됩니다.
    // 이는 화면의 초기 진입을 감지하는 데 사용됩니다.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, because the Unit key never changes; recomposition
        // does not repeat it.
        onScreenOpen?.invoke()
        // If the screen leaves composition within 400 ms, this coroutine is cancelled and
        // onScreenVisible is never called.
        delay(400)
        onScreenVisible?.invoke()
    }

    // DisposableEffect는 Composable이 컴포지션에서 사라질 때 onDispose 블록을 자동으로 실행합니다.
    // 화면이 완전히 제거되는 시점에 onScreenClose 콜백을 호출합니다.
    DisposableEffect(Unit) {
        // Runs once when the composable leaves composition, even when onScreenVisible never fired.
        onDispose {
            onScreenClose?.invoke()
        }
    }
}
