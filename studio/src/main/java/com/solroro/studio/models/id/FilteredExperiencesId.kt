package com.solroro.studio.models.id

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** 필터링된 체험 목록에 대한 ID */
@JvmInline
@Serializable
value class FilteredExperiencesId(
  override val rawValue: String,
) : Id
