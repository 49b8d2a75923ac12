/*
 * Items stored in CacheSvc expose cacheId, whose rawValue keys them within their class.
 */
package com.solroro.studio.services

import com.solroro.studio.models.id.Id

interface Cacheable<T: Id> {

    val cacheId: T
}
