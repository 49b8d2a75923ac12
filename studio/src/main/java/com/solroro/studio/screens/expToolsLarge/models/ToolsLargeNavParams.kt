/*
 * Wraps a selected index as a cacheable object whose cacheId is a random UUID made per instance,
 * so equal indexes cache separately.
 */
package com.solroro.studio.screens.expToolsLarge.models

import com.solroro.studio.services.Cacheable
import java.util.UUID
import kotlin.jvm.JvmInline

class ToolsLargeNavParams(val selectedIndex: Int) : Cacheable<ToolsLargeNavParams.Id> {
    @JvmInline
    value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id

    val id: Id = Id(UUID.randomUUID().toString())

    override val cacheId: Id
        get() = id
}
