package com.solroro.studio.screens.catFeed.components.featuredCard

import android.net.Uri
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solroro.studio.models.domain.ExperienceDomainModel

/**
 * FeaturedCardUIState - MutableState 변수들을 관리하는 State 클래스
 *
 * 기능:
 * - 피드 아이템의 UI 상태를 MutableState로 관리
 * - 이미지, 경험 선택, 타이틀 높이 등의 상태 추적
 */
class FeaturedCardUIState(
    val listener: Listener
) {
    /**
     * UI 이벤트 핸들러 인터페이스
     */
    interface Listener {
        /**
         * 태그 버튼 클릭 콜백
         * @param tag 클릭된 태그 문자열
         */
        fun onTagClick(tag: String)

        /**
         * 북마크 버튼 클릭 콜백
         */
        fun onBookmarkBtnClick()

        /**
         * 카드 클릭 콜백
         */
        fun onCardClick()

        /**
         * "경험 시작" 버튼 클릭 콜백
         */
        fun onStartExperienceClick()
    }
    /**
     * 이미지 URI
     *
     * null이면 아직 이미지가 없음
     */
    var imageUri: Uri? by mutableStateOf(null)

    /**
     * Featured 배너 텍스트
     */
    var featuredBannerText: String by mutableStateOf("")

    /**
     * 경험 이름
     */
    var expName: String by mutableStateOf("")

    /**
     * 태그 배열
     *
     * 피드 아이템에 표시할 태그 목록
     */
    var tagsArray: SnapshotStateList<String> = mutableStateListOf()

    /**
     * 선택된 경험
     *
     * null이면 아직 선택 안 됨
     */
    var selectedExperience: ExperienceDomainModel? by mutableStateOf(null)

    /**
     * 경험 저장 여부
     */
    var experienceSaved: Boolean by mutableStateOf(false)

    /**
     * 콘텐츠 로드 완료 여부
     */
    var contentLoaded: Boolean by mutableStateOf(false)

    /**
     * 타이틀 텍스트뷰 높이 (dp)
     *
     * 한 줄인지 판단할 때 사용 (40dp 기준)
     *
     * UI 동작:
     * - height <= 40dp → 한 줄 텍스트
     * - height > 40dp → 여러 줄 텍스트
     */
    var titleTextViewHeight: Dp by mutableStateOf(0.dp)

    /**
     * 타이틀이 한 줄인지 판단하는 계산된 속성
     *
     * titleTextViewHeight가 변할 때만 재계산
     *
     * 판단 기준: height <= 40dp
     */
    val isTitleSingleLine: Boolean by derivedStateOf {
        // Readers recompose only when this Boolean flips, not on every height change. Before the
        // title is measured the height is 0.dp, so the title counts as single-line until the first
        // measurement arrives. Exactly 40dp still counts as single-line: 38dp or 40dp gives true,
        // 56dp gives false.
        titleTextViewHeight <= 40.dp
    }
}
