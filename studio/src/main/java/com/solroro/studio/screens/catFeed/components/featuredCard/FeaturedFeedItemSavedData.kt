package com.solroro.studio.screens.catFeed.components.featuredCard

import kotlinx.serialization.Serializable

/**
 * Featured 피드 아이템 저장용 데이터 클래스
 *
 * - 피드 아이템 ID (feedItemId)
 * - 경험 인덱스 (expIdx)
 * - 시드 (seed)
 * - 기본 배너 (defaultFeaturedBanner)
 */
@Serializable
class FeaturedFeedItemSavedData(
    val feedItemId: String,
    var expIdx: Int,
    var seed: Int,
    var defaultFeaturedBanner: String? = null,
)
