package com.solroro.studio.models.domain

/**
 * 카테고리 피드 아이템으로 이동할 때 사용하는 정보 객체입니다.
 */
class CatFeedItemNavigateModel(
    val itemId: String? = null,
    val itemName: String? = null,
    val type: CatFeedItemDomainModel.ItemType?,
    val catFeedId: String? = null,
    val expFeedId: String? = null,
    val experienceId: String? = null,
    val videoUrl: String? = null,
    val bannerUrl: String? = null,
    val screenName: CatFeedItemDomainModel.ScreenTypeName? = null
)
