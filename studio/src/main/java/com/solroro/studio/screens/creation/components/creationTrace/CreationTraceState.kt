package com.solroro.studio.screens.creation.components.creationTrace

import android.net.Uri
import android.text.Spanned
import android.text.SpannedString
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CreationTraceState {
    // 애니메이션 상태 변수들
    val placeholderImageAlpha: Animatable<Float, AnimationVector1D> = Animatable(0f) // 0(사라짐) - 1(보임)
    val blackOverlayAlpha: Animatable<Float, AnimationVector1D> = Animatable(1f) // 1(보임) - 0(사라짐)
    
    // 카메라 뷰 초기화 상태
    var cameraViewInitialized = false
    private var arPlaceholderAnimationEnded = false
    
    // CoroutineScope
    var currentCoroutineScope: CoroutineScope? = null
    
    // Top Hint 비디오 URL
    var topHintVideoUrl: Uri? = null

    // Top Hint 표시 상태와 텍스트
    var topHintVisible by mutableStateOf(false)
    var topHintText: Spanned by mutableStateOf<Spanned>(SpannedString(""))

    // 이미지 불투명도를 저장하기 위한 상태 변수
    var currentImageOpacity: MutableState<Float> = mutableFloatStateOf(0.4f)

    // 함수들
    fun reset() {
        // The placeholder flag is not cleared here, so after a reset the next showPlaceholder
        // skips the entry fade.
        cameraViewInitialized = false
        topHintVisible = false
        // The snap runs in a coroutine, so the overlay may still show its old alpha briefly after
        // reset returns.
        currentCoroutineScope?.launch {
            blackOverlayAlpha.snapTo(1f)
        }
    }

    fun onImageOpacityChanged(opacity: Float) {
        currentImageOpacity.value = opacity
    }


    
    /**
     * The video URL is overwritten on every call, so omitting it clears any earlier video.
     */
    fun showTopHint(text: Spanned, videoUrl: Uri? = null) {
        topHintVideoUrl = videoUrl
        topHintText = text
        topHintVisible = true
    }
    
    fun hideTopHint() {
        topHintVisible = false
    }

    fun showPlaceholder() {
        // Without a scope set, this does nothing and the placeholder never appears or hides.
        currentCoroutineScope?.launch {
            // 플레이스홀더가 아직 등장 애니메이션을 거치지 않았을 때만 애니메이션을 실행합니다.
            if (!arPlaceholderAnimationEnded) {
                // 플레이스홀더가 나타나는 애니메이션만 담당합니다.
                placeholderImageAlpha.animateTo(1f, tween(durationMillis = 330))
            }
            
            // 애니메이션이 여기서 도달하는 상태는 "한 번 보여졌다"는 의미입니다.
            // 이 상태 플래그를 true로 설정합니다.
            arPlaceholderAnimationEnded = true
            
            // hidePlaceholder를 호출하여, 모든 준비가 완료되었는지 확인하고 플레이스홀더를 숨깁니다.
            hidePlaceholder()
        }
    }

    fun hidePlaceholder() {
        // The placeholder fades only when both the camera is ready and the entry fade has
        // finished, so either step may call this and the later call triggers it.
        if (cameraViewInitialized && arPlaceholderAnimationEnded) {
            // AR 뷰 카메라 초기화가 끝났고
            // 플레이스홀더 등장 애니메이션이 끝났으면 플레이스 홀더가 사라짐
            currentCoroutineScope?.launch {
                placeholderImageAlpha.animateTo(0f, tween(durationMillis = 330))
            }
            // Separate launches let both fades run in parallel over the same 330 ms.
            currentCoroutineScope?.launch {
                blackOverlayAlpha.animateTo(0f, tween(durationMillis = 330))
            }
        }
        // 만약 조건이 충족되지 않으면 아무것도 하지 않음
    }
}
