package com.solroro.studio.components.space.model

import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.services.Cacheable
import java.io.Serializable
import java.util.UUID

/**
 * Space 네비게이션을 통해 전달되는 파라미터를 관리하는 클래스입니다.
 * 이 클래스는 Space 정보, 호스트 정보, 접근 레벨 등 Space 화면 구성에 필요한 데이터를 포함합니다.
 */
class SpaceNavParams(
    val spaceId: String?,
    val expId: String?,
    val spacePostAccessLevel: ExperienceDomainModel.SpacePostAccessLevel,
    val host: SpaceScreenHost,
    val parentHost: SpaceScreenHost? = null,
    val spaceAuthorUserId: String? = null,
    val spaceAuthorName: String? = null,
) : Serializable, Cacheable<SpaceNavParams.Id> {

    /**
     * A new random id is made for every instance, so two params with identical fields still get
     * separate cache entries.
     */
    val id: Id = Id(UUID.randomUUID().toString())

    /**
     * The cache key is the per-instance id, never the space or experience id.
     */
    override val cacheId: Id
        get() = id

    /**
     * Cacheable 인터페이스를 구현하기 위한 고유 식별자 클래스입니다.
     */
    @JvmInline
    value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id
}
