package com.solroro.studio.models.id

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * 스페이스 작성자 식별자.
 */
@JvmInline
@Serializable
value class SpaceAuthorId(override val rawValue: String) : Id
