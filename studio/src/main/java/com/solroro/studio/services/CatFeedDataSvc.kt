/*
 * Loads category feed pages through APISvc, caches each page in CacheSvc and drops feed items
 * whose type or screen name is unknown. getFeed first looks up the cache by the paged id. On a
 * miss it fetches the page, tags it with the page number and stores it. Any failure other than
 * cancellation is printed and rethrown as GetExpFeedException. On both paths, feedItems on the
 * returned model is then replaced by its filtered list.
 */
package com.solroro.studio.services

import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.FeedDomainModel
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.services.api.APISvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.coroutines.cancellation.CancellationException

class CatFeedDataSvc: KoinComponent {

    var onAuthStatusChanged: (() -> Unit)? = null
       
    private val apiSvc: APISvc by inject()
    
    private val cacheSvc: CacheSvc by inject()

    
    // public ///////////////////////////////////////////////////////////////
    
    class GetExpFeedException(message: String, reason: Exception) : Exception(message, reason)
    
    /**
     * Drops every cached FeedDomainModel across all feeds and pages, because the cache groups
     * entries only by class name.
     */
    fun clearCache() {
        cacheSvc.removeKey(FeedDomainModel::class.java)
    }
    
    suspend fun getFeed(catFeedId: CatFeedId, page: Int?): FeedDomainModel = try {
            // Check cache with catFeedId + page combination
            val cacheId = catFeedId.getPagedId(page)
            val cachedValue = cacheSvc.getData(
                cacheId,
                FeedDomainModel::class.java,
            )
            
            // Use cached value if available
            cachedValue ?: run {
                val response = apiSvc.api.getCatFeed(catFeedId.rawValue, page)
                // A null body makes !! throw, and the generic catch below wraps that error.
                response.body()?.toModel()!!.apply {
                    this.page = page
                    // Stored under the model's own cacheId with no time limit. A later lookup hits
                    // only if that id equals getPagedId(page).
                    cacheSvc.saveData(this)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown unwrapped so that coroutine cancellation still propagates.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            throw GetExpFeedException("Failed getExperienceFeed($catFeedId, $page)", e)
        }.apply {
            // The filter runs on cached and fresh results alike. On a cache hit, the model it
            // changes is the same object held in the cache.
            val feedItems = this.feedItems
                .filter { feedItem ->
                    // Check if ItemType is in known ItemType values
                    if (!CatFeedItemDomainModel.ItemType.entries.contains(feedItem.type)) {
                        // An item whose type is not among the known ItemType entries is dropped.
                        return@filter false
                    }
                    
                    when (feedItem.type) {
                        // Screen items are kept only when screenName is a known ScreenTypeName,
                        // and every other known type is kept.
                        CatFeedItemDomainModel.ItemType.Screen -> {
                            // Check if ScreenTypeName is in known ScreenTypeName values
                            CatFeedItemDomainModel.ScreenTypeName.entries.contains(feedItem.screenName)
                        }
                        else -> true
                    }
                }
            
            // Filter out any invalid items from the list
            this.feedItems = ArrayList(feedItems)
        }
        
}
