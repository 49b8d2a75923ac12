/*
 * Carries optional home-screen navigation targets (a predefined image, a cat feed and a tab) and
 * makes each instance Cacheable under an id that is generated when the instance is created.
 */
package com.solroro.studio.screens.homeScreen.model

import android.net.Uri
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.Cacheable
import java.util.UUID

class HomeScreenNavParams(
    val myStudioPredefinedImage: Uri? = null,
    val feedToNavigate: CatFeedId? = null,
    val navigateToTab: BottomBarSvc.BottomBarTab? = null,
) : Cacheable<HomeScreenNavParams.Id> {
    @JvmInline
    value class Id(override val rawValue: String) : com.solroro.studio.models.id.Id

    /**
     * A fresh random UUID is generated per instance, so two params objects with equal fields still
     * get distinct ids.
     */
    val id: Id = Id(UUID.randomUUID().toString())

    override val cacheId: Id
        get() = id
}
