/*
 * Keeps a server-backed bookmark count in LocalDataSvc and an in-memory counter of recent
 * additions. init sets the stored count from the server, and addBookmark and removeBookmark then
 * move it by one after each successful call. The callbacks onBookmarkAdded, onBookmarkRemoved and
 * onBookmarkScreenOpen only change the in-memory counter, which hasNewBookmark reads. Every
 * request result passes through the parseBody extension, which yields an APIResponse holding the
 * body or a decoded ResponseError, plus the HTTP code.
 */
package com.solroro.studio.services

import com.solroro.studio.models.domain.ExperienceListDomainModel
import com.solroro.studio.models.server.BookmarksCountServerModel
import com.solroro.studio.models.server.ExperienceListServerModel
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.services.auth.AuthenticationSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlinx.serialization.json.Json
import retrofit2.Response

class BookmarksDataSvc : KoinComponent {
    val apiSvc: APISvc by inject()
    val localDataSvc: LocalDataSvc by inject()
    val analyticsSvc: AnalyticsSvc by inject()
    val authenticationSvc: AuthenticationSvc by inject()


    // Stores the server's bookmark count locally; logged-out users get 0.
    suspend fun init() {
        val isLoggedIn = authenticationSvc.isUserLoggedIn()
        if (!isLoggedIn) {
            localDataSvc.saveInt(LocalDataKey.BookmarksCount, 0)
            return
        }


        val apiResponse: APIResponse<BookmarksCountServerModel> = apiSvc.api.getBookmarksCount().parseBody()
        // A failed request leaves result null, so the stored count falls back to 0.
        localDataSvc.saveInt(LocalDataKey.BookmarksCount, apiResponse.result?.count ?: 0)
    }

    // Bookmarks added since the bookmarks screen was last opened.
    private var bookmarkAddedCount = 0

    fun onBookmarkRemoved() {
        bookmarkAddedCount--
        if (bookmarkAddedCount < 0) {
            bookmarkAddedCount = 0
        }
    }

    fun onBookmarkAdded() {
        bookmarkAddedCount++
    }

    fun hasNewBookmark(): Boolean {
        return bookmarkAddedCount > 0
    }

    fun onBookmarkScreenOpen() {
        bookmarkAddedCount = 0
    }
    
    suspend fun getBookmarksFeed(page: Int): ExperienceListDomainModel? {
        val apiResponse = apiSvc.api.getBookmarksList(page).parseBody<ExperienceListServerModel>()
        return apiResponse?.result?.toModel()
    }

    suspend fun addBookmark(expId: String, expName: String, referrer: String): Boolean {
        // Logged before the request, so the event is recorded even when adding fails.
        analyticsSvc.log(CPXAnalyticsEvent.app_global.btn_add_bookmark(expId, expName, referrer))

        val response = apiSvc.api.addBookmark(expId)
        val result = response.parseBody<String?>()
        // Both checks must pass; for example, a stored count of 3 becomes 4.
        if (response.isSuccessful && result.error == null) {
            localDataSvc.saveInt(LocalDataKey.BookmarksCount, localDataSvc.getInt(LocalDataKey.BookmarksCount) + 1)
        }
        return response.isSuccessful && result.error == null
    }


    suspend fun removeBookmark(expId: String, expName: String, referrer: String): Boolean {
        // As with adding, the event is logged whatever the outcome.
        analyticsSvc.log(CPXAnalyticsEvent.app_global.btn_remove_bookmark(expId, expName, referrer))

        val response = apiSvc.api.removeBookmark(expId)
        val apiResponse = response.parseBody<String?>()
        if (response.isSuccessful && apiResponse.error == null) {
            localDataSvc.saveInt(LocalDataKey.BookmarksCount, localDataSvc.getInt(LocalDataKey.BookmarksCount) - 1)
        }
        return response.isSuccessful && apiResponse.error == null
    }

}

/**
 * The body on success; otherwise the ResponseError the error body holds, if it holds one.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Response<*>.parseBody(): APIResponse<T> = if (isSuccessful) {
    APIResponse(body() as T?, null, code())
} else {
    // Any failure here, including a missing error body hitting the !! or unparsable JSON, is
    // caught and leaves the error null while keeping the code.
    APIResponse(null, try { Json.decodeFromString<ResponseError>(errorBody()!!.string()) } catch (e: Exception) { null }, code())
}
