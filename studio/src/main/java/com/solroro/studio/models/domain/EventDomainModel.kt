package com.solroro.studio.models.domain

import com.solroro.studio.models.server.EventServerModel

/**
 * 이벤트 정보를 나타내는 클래스입니다.
 *
 * 서버로부터 받아온 EventServerModel 객체를 기반으로 이벤트 정보를 초기화합니다.
 */
class EventDomainModel (
    serverModel: EventServerModel
) {
    /**
     * 이벤트 고유 ID입니다.
     */
    val id: String = serverModel.event.id.rawValue

    /**
     * 이벤트 활성화 여부입니다.
     */
    val enabled: Boolean = serverModel.event.enabled

    /**
     * 로그인이 필요한 이벤트인지 여부입니다.
     */
    val loginRequired: Boolean = serverModel.event.loginRequired

    /**
     * 이벤트와 관련된 피드 ID입니다.
     */
    val feedId: String = serverModel.event.feed.rawValue
}
