package com.solroro.studio.models.id

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * 강사 고유 식별자.
 */
@JvmInline
@Serializable
value class InstructorId(override val rawValue: String) : Id
