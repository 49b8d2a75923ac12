package com.solroro.studio.services

import android.net.Uri
import com.solroro.studio.models.id.CatFeedItemId
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.utils.serializers.UriSerializer
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AppConfigSvc : KoinComponent {

    @Serializable
    class AppConfig {
        /**
         * android.net.Uri has no serializer of its own, so every Uri field names UriSerializer.
         * The nullable fields have no defaults, so kotlinx.serialization still expects their keys
         * unless the Json instance is configured otherwise.
         */
        @Serializable
        class General(
            @Serializable(with = UriSerializer::class) val appTerms: Uri,
            @Serializable(with = UriSerializer::class) val privacyPolicy: Uri,
            @Serializable(with = UriSerializer::class) val avatars: Uri,
            @Serializable(with = UriSerializer::class) val localization: Uri,
            val myStudioExperience: ExperienceId,
            @Serializable(with = UriSerializer::class) val onboardingLastVideo: Uri?,
            val uploadPP: Boolean?,
            @Serializable(with = UriSerializer::class) val onlineStore: Uri?,
            val stickyDismissibleFeed: DismissibleFeed?
        )

        /**
         * These lists likewise carry no defaults.
         */
        @Serializable
        class LiveCategoryFeedItems(
            val multipleLiveExperienceStripItems: List<CatFeedItemId>?,
            val singleLiveExperienceStripItems: List<CatFeedItemId>?
        )
    }
}
