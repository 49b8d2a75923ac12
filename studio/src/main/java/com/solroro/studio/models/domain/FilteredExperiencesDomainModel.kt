/*
 * Turns a search response into cacheable list items, using the alternative recommendations when
 * the main result list is null or empty, and records which list was used.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.models.id.FilteredExperiencesId
import com.solroro.studio.models.server.SearchExperiencesResponseServerModel
import com.solroro.studio.services.Cacheable

class FilteredExperiencesDomainModel(serverModel: SearchExperiencesResponseServerModel): Cacheable<FilteredExperiencesId> {
    var experiences: List<ExperienceListDomainModel.Item>
    var hasMore: Boolean
    var isAlternative: Boolean
    /**
     * Starts as an empty-string id; this class never sets it beyond this default.
     */
    override var cacheId: FilteredExperiencesId = FilteredExperiencesId("")

    init {
        // 검색 결과가 없으면 대체 추천 목록을 사용
        experiences = when((serverModel.experiences?.size ?: 0) > 0){
            true -> serverModel.experiences?.map { ExperienceListDomainModel.Item(it) } ?: listOf()
            false -> serverModel.alternatives?.map { ExperienceListDomainModel.Item(it) } ?: listOf()
        }
        hasMore = serverModel.hasMore
        // True only when the main list is empty and alternatives exist: 0 experiences and 3
        // alternatives gives true, while 0 and 0 gives false.
        isAlternative = (serverModel.experiences?.size ?: 0) == 0 && serverModel.alternatives?.size ?: 0 > 0
    }
}
