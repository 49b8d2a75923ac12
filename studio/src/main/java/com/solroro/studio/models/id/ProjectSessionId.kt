package com.solroro.studio.models.id

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * 프로젝트 세션 식별자.
 */
@JvmInline
@Serializable
value class ProjectSessionId(override val rawValue: String) : Id
