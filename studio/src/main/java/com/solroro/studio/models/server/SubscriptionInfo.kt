package com.solroro.studio.models.server

import kotlinx.serialization.Serializable

/**
 * 서버로부터 받은 구독 정보를 담는 클래스입니다.
 * 서버의 JSON 응답 형식과 일치해야 합니다.
 */
@Serializable
class SubscriptionInfo(
    val membership: Membership,
    val eligibleJoiningGift: Boolean
)
