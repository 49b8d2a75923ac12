/*
 * Fetches paged experience lists from the API as ExperienceListDomainModel, by feed id, search
 * query or instructor. Only the feed-id variant reads CacheSvc first and saves results to it,
 * taking the published-only flag from the local ShowDraftExp setting. Every variant wraps failures
 * in GetExperiencesListException.
 */
package com.solroro.studio.services

import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.models.id.ExpFeedId
import com.solroro.studio.models.id.ExpFeedRequestId
import com.solroro.studio.models.id.InstructorId
import com.solroro.studio.services.api.APISvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ExpFeedDataSvc: KoinComponent {

    class GetExperiencesListException(message: String, reason: Exception): Exception(message, reason)

    private val apiSvc: APISvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val cacheSvc: CacheSvc by inject()

    fun clearCache() {
        cacheSvc.removeKey(ExperienceListDomainModel::class.java)
    }

    suspend fun getExperiencesFeed(listId: ExpFeedId, page: Int): ExperienceListDomainModel {
        // With ShowDraftExp unset, the default false makes onlyPublished true, so drafts are
        // requested only when the setting is on.
        val onlyPublished = ! localDataSvc.getBoolean(LocalDataKey.ShowDraftExp, false)

        // The cache key is built from all three request values, including onlyPublished, so a hit
        // returns without any network call.
        cacheSvc.getData(ExpFeedRequestId.generateCacheId(listId.rawValue, page, onlyPublished), ExperienceListDomainModel::class.java)?.let {
            return it
        }

        return try {
            // A null body makes the !! throw, and the catch below wraps that like any API error.
            apiSvc.api.getExperiencesList(listId.rawValue, page, onlyPublished).body()?.toModel()!!.apply {
                // keep the request parameters on the result before it is cached
                this.listId = listId
                this.page = page
                this.publicOnly = onlyPublished
            }.also {
                cacheSvc.saveData(it)
            }
        } catch (ex: Exception) {
            throw GetExperiencesListException("Failed getExperiencesList($listId, $page, $onlyPublished)", ex)
        }
    }

    suspend fun getExperiencesFeed(query: String, page: Int): ExperienceListDomainModel {

        return try {
            // Search results bypass the cache entirely, in both reading and saving.
            apiSvc.api.searchExperiences(page, query).body()?.toModel()!!
        } catch (ex: Exception) {
            throw GetExperiencesListException("Failed getExperiencesList($page, $query)", ex)
        }
    }

    suspend fun getExperiencesFeed(instructor: InstructorId, page: Int): ExperienceListDomainModel {

        return try {
            apiSvc.api.getInstructorExperiencesList(instructor.rawValue, page).body()?.toModel()!!
        } catch (ex: Exception) {
            throw GetExperiencesListException("Failed getExperiencesList($page, instructorId: $instructor)", ex)
        }
    }
}
