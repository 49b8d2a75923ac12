package com.solroro.studio.services

import android.net.Uri
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.utils.serializers.UriSerializer
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AppConfigSvc : KoinComponent {

    @Serializable
    data class AppConfig(
        val catFeedIds: List<CatFeedId>,
        val stripFeeds: StripFeeds,
        val subscribe: SubscribeScreenConfig?,
        val thankYouAssets: ThankYouScreenAssets,
    ) {
        @Serializable
        class StripFeeds(
            val techSupport: CatFeedId?,
        )

        @Serializable
        data class SubscribeScreenConfig(
            val titlePlainText: String,
            val descriptionPlainText: String,
            val images: List<SubscribeScreenImage>,
        )

        @Serializable
        class SubscribeScreenImage(
            val id: String,
            @Serializable(UriSerializer::class)
            val url: Uri,
        )

        @Serializable
        class ThankYouScreenAssets(
            @Serializable(UriSerializer::class)
            val withGiftVideoUrl: Uri,
            @Serializable(UriSerializer::class)
            val noGiftVideoUrl: Uri,
        )

        companion object {
            val Preview = AppConfig(
                catFeedIds = buildList { repeat(30) { add(CatFeedId(12u)) } },
                stripFeeds = StripFeeds(
                    techSupport = null,
                ),
                subscribe = null,
                thankYouAssets = ThankYouScreenAssets(
                    withGiftVideoUrl = Uri.parse(""),
                    noGiftVideoUrl = Uri.parse(""),
                ),
            )
        }
    }
}
