/*
 * Sends experience search and filter-config requests through the API service's safeApiCall and
 * turns the results into domain models. getFeed builds a request body from the page, filter,
 * search and artworks flag. clearCache removes the filtered-experiences entry from the cache
 * service.
 */
package com.solroro.studio.services

import com.solroro.studio.models.domain.FilteredExperiencesDomainModel
import com.solroro.studio.models.server.ExperienceFilterConfigResponseServerModel
import com.solroro.studio.models.server.FilteredExperienceRequestBody
import com.solroro.studio.models.server.SearchExperiencesResponseServerModel
import com.solroro.studio.services.api.APISvc
import kotlinx.serialization.json.JsonElement
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FilterExperiencesDataSvc: KoinComponent {
    /**
     * Resolved lazily from Koin on first access, like cacheSvc.
     */
    val apiSvc: APISvc by inject()

    val cacheSvc: CacheSvc by inject()

    fun clearCache() {
        // The cache entry is keyed by the domain model's class.
        cacheSvc.removeKey(FilteredExperiencesDomainModel::class.java)
    }

    suspend fun getFeed(
        page: Int,
        filter: HashMap<String, List<JsonElement>>?= null,
        search: String?,
        artworks: Boolean
    ): FilteredExperiencesDomainModel {
        // An empty search string is sent as no search at all
        val body = FilteredExperienceRequestBody(page, filter, if (search == "") null else search, artworks)

        // A null result becomes a model wrapping a response with two null fields and false, so
        // callers never receive null.
        val experiences = apiSvc.safeApiCall { apiSvc.api.searchExperiences(body) }.result?.toModel() ?: FilteredExperiencesDomainModel(SearchExperiencesResponseServerModel(null, null, false))

        return experiences
    }

    /**
     * Unlike getFeed, this returns null when there is no result.
     */
    suspend fun getFilterConfig() = apiSvc.safeApiCall { apiSvc.api.getExpFilterConfig() }.result?.toModel()

}
