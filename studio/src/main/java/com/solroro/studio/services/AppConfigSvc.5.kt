package com.solroro.studio.services

import com.solroro.studio.models.id.CatFeedId
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AppConfigSvc : KoinComponent {
    @Serializable
    class AppConfig(
        val deepLinks: DeepLinks,

        val catFeeds: CatFeeds,

        val creation: Creation?,
    ) {
        @Serializable
        class DeepLinks(
            val expPage: String,
            val shareApp: String,
        )

        /**
         * Without defaults, nullable keys must still appear under default Json settings, even as
         * null.
         */
        @Serializable
        class CatFeeds(
            val home: CatFeedId,
            val solroroStore: CatFeedId?,
            val categories: CatFeedId,
            val membersDiscounts: CatFeedId?,
            val homeScreenFeedsStrip: CatFeedId?,
            val featuredCardRotationRate: Int?,
        )

        @Serializable
        class Creation(
            val heartbeat: Int,
        )
    }
}
