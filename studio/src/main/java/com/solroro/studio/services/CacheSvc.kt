package com.solroro.studio.services

import com.solroro.studio.models.id.Id
import java.time.LocalDateTime

/**
 * In-memory cache of [Cacheable] items with an optional time limit per entry.
 */
class CacheSvc {

    // type.simpleName → (id.rawValue → 자유타입 엔트리 | TimeLimited(...))
    private val cacheMap = HashMap<String, HashMap<String, Any>>()

    /**
     * The bucket key is the runtime simple class name, so two classes with the same simple name in
     * different packages share one bucket, and a subclass lands in its own bucket rather than its
     * parent's.
     */
    fun saveData(data: Cacheable<*>, secondsTimeLimit: Int? = null) {
        val typeName = data::class.java.simpleName
        if (!cacheMap.containsKey(typeName)) {
            cacheMap[typeName] = HashMap()
        }
        cacheMap[typeName]?.put(data.cacheId.rawValue, wrapTimeLimitedContainer(data, secondsTimeLimit))
    }

    /**
     * Retrieves cached data by ID and type.
     * Cache items are namespaced by type.
     *
     * @param id The ID of the cached data
     * @param type The class of the cached data type
     * @return The cached data, or null if not found or expired
     */
    fun <T : Cacheable<*>> getData(id: Id, type: Class<T>): T? {
        val typeName = type.simpleName
        // An absent id and an absent type bucket both return null without touching the map.
        val result = cacheMap[typeName]?.get(id.rawValue) ?: return null
        val data = unwrapTimeLimitedContainer<T>(result)
        // A null here means expired or not a Cacheable, so the entry is evicted on read; expired
        // entries otherwise stay in memory until read or cleared.
        if (data == null) {
            cacheMap[typeName]?.remove(id.rawValue)
        }
        return data
    }

    /**
     * Removes cached data by ID and type.
     * Cache items are namespaced by type.
     *
     * @param id The ID of the cached data to remove
     * @param type The class of the cached data type
     * @return The removed data, or null if not found
     */
    fun <T : Cacheable<*>> removeData(id: Id, type: Class<T>): T? {
        val typeName = type.simpleName
        // The entry is removed even when it has expired, but an expired entry is reported as null.
        val result = cacheMap[typeName]?.remove(id.rawValue) ?: return null
        return unwrapTimeLimitedContainer(result)
    }

    /**
     * Removes all cached data for a given type.
     *
     * @param type The class of the cached data type to remove
     */
    fun <T : Cacheable<*>> removeKey(type: Class<T>) {
        val typeName = type.simpleName
        cacheMap.remove(typeName)
    }

    /**
     * Clears the entire cache for all types.
     */
    fun clearCache() {
        cacheMap.clear()
    }

    private class TimeLimitedContainer(
        val data: Any,
        val expirationDate: LocalDateTime,
    )

    private fun wrapTimeLimitedContainer(value: Any, secondsTimeLimit: Int?): Any {
        if (secondsTimeLimit != null) {
            // The deadline is fixed at save time; a zero or negative limit makes the entry expire
            // immediately on the next read.
            val expirationDate = LocalDateTime.now().plusSeconds(secondsTimeLimit.toLong())
            return TimeLimitedContainer(value, expirationDate)
        }
        return value
    }

    private fun <T : Cacheable<*>> unwrapTimeLimitedContainer(value: Any): T? {
        @Suppress("UNCHECKED_CAST")
        return when (value) {
            // Expired entries yield null
            is TimeLimitedContainer -> {
                when {
                    // Uses the device's local clock, so a clock change moves every expiry.
                    LocalDateTime.now() > value.expirationDate -> null
                    value.data is Cacheable<*> -> value.data as T
                    else -> null
                }
            }
            is Cacheable<*> -> value as T
            else -> null
        }
    }
}
