package com.solroro.studio.services

import android.net.Uri
import com.solroro.studio.utils.serializers.UriSerializer
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

/**
 * Implementing KoinComponent lets this service resolve dependencies from Koin by itself. In the
 * nested AppConfig, no property has a default, so kotlinx.serialization requires every key in the
 * input, even the nullable ones, which may be null but not absent. The Uri fields decode through
 * UriSerializer.
 */
class AppConfigSvc : KoinComponent {

    /**
     * Class AppConfig, the serialized app configuration.
     */
    @Serializable
    class AppConfig(
        private val auth: AuthInfo?,
        private val general: General,
        private val ar: Ar,
        private val expFeeds: ExpFeeds?,
        private val filterDefault: FilterDefault,
        private val cpxFilterRanges: Map<String, List<Float>>,
        private val membership: Membership,
        private val servers: Servers,
        private val deepLinks: DeepLinks,
        private val creation: Creation,
        private val catFeeds: CatFeeds,
        private val space: Space,
        private val stripFeeds: StripFeeds?,
        private val liveExperiences: LiveExperiences?,
        private val comingSoonExperienceFeeds: List<String>?,
    ) {

        /**
         * Nested class: AR configuration.
         */
        @Serializable
        class Ar(
            val minDuration: Int,
            val minCorners: Int,
            val snapToCorners: Boolean,
            val minCornerDiffThreshold: Int,
            val minCornersMovedThreshold: Int,
            val surfaceBorder: Boolean,
            val timelapse: Timelapse,
            @Serializable(with = UriSerializer::class)
            val smartTraceOnVideo: Uri,
            @Serializable(with = UriSerializer::class)
            val smartTraceOffVideo: Uri,
            val defaultSmartTrace: Boolean,
            val createSupportTicket: Boolean,
            val autoDetectAspectRatio: Boolean
        )
    }
}
