package com.solroro.studio.screens.catFeed.components.featuredCard

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solroro.studio.models.domain.CatFeedItemDomainModel

/**
 * FeaturedCardViewModelFactory - FeaturedCardViewModel 생성을 위한 Factory 클래스
 *
 * ViewModel 생성자에 파라미터를 전달하기 위해 사용
 *
 * @param feedItem 표시할 피드 아이템 도메인 모델
 * @param onItemLoaded 이미지 로딩 완료 콜백
 * @param onBookMarkClick 북마크 버튼 클릭 콜백
 */
class FeaturedCardViewModelFactory(
    val feedItem: CatFeedItemDomainModel,
    private val onItemLoaded: (Bitmap?) -> Unit,
    private val onBookMarkClick: () -> Unit
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * 지정된 타입의 ViewModel 인스턴스 생성
     *
     * @param modelClass 생성할 ViewModel 클래스
     * @return FeaturedCardViewModel 인스턴스
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so this always builds a FeaturedCardViewModel. Because the cast
        // to T is unchecked, asking for any other type fails only where the result is used, not
        // here.
        return FeaturedCardViewModel(feedItem, onItemLoaded, onBookMarkClick) as T
    }
}
