/*
 * Navigation parameters for the studio screen, which can be cached under an identifier generated
 * for each instance.
 */
package com.solroro.studio.screens.myStudio.model

import android.net.Uri
import com.solroro.studio.services.Cacheable
import java.util.UUID
import kotlin.jvm.JvmInline

class MyStudioNavParams(
    val predefinedImageUri: Uri? = null,
) : Cacheable<MyStudioNavParams.Id> {
    @JvmInline
    value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id

    /**
     * Each instance gets a new random UUID, so equal URIs still give different cache ids.
     */
    val id: Id = Id(rawValue = UUID.randomUUID().toString())

    override val cacheId: Id get() = id
}
