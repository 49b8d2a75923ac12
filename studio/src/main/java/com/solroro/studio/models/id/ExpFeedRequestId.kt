package com.solroro.studio.models.id

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class ExpFeedRequestId(override val rawValue: String) : Id {
  companion object {
    /** Input 파라미터들을 조합하여 Output 캐시 ID를 생성하는 팩토리 함수 */
    fun generateCacheId(feedId: String, page: Int?, publicOnly: Boolean): ExpFeedRequestId {
      // A null page becomes an empty segment, so "f1", null, true gives "f1__true", distinct from
      // page 0's "f1_0_true".
      return ExpFeedRequestId("${feedId}_${page ?: ""}_$publicOnly")
    }
  }
}
