package com.solroro.studio.services

import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.models.id.ExpFeedId
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AppConfigSvc : KoinComponent {
    /**
     * AppConfig declares no properties of its own, so it encodes as an empty object; its nested
     * classes carry the fields.
     */
    @Serializable
    class AppConfig {
        // Both fields must be present in the serialized form, though either may be null.
        @Serializable
        class ExpFeeds(
            val needHelp: ExpFeedId?,
            val firstTime: ExpFeedId?
        )

        // Both fields must be present in the serialized form, though either may be null.
        @Serializable
        class DismissibleFeed(
            val feed: CatFeedId?,
            val name: String?
        )
    }
}
