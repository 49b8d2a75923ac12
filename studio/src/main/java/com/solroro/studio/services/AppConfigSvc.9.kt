package com.solroro.studio.services

import com.solroro.studio.models.id.ExpFeedId
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AppConfigSvc : KoinComponent  {
    // region Nested Types - AppConfig
    @Serializable
    data class AppConfig(
        val maintenance: MaintenanceConfig,
        val liveExperiences: LiveExperiences,

        val membership: Membership,
    ) {
        /**
         * Fallback config, callable only inside AppConfig: thresholds, maintenance fields and
         * planBox stay null and the feed list is empty, so readers must handle those as absent.
         */
        private constructor() : this(MaintenanceConfig(null, null), LiveExperiences(null, null, null, listOf(),
            LiveCategoryFeedItems.default), Membership("", "dftMembership", "studio", null,
            ThankYouScreenAssets("offeringFeedMetadata")))

        /**
         * Every field is nullable with no default value, so each one may be null.
         */
        @Serializable
        class LiveExperiences (
            val futureTreshold: Int?,
            val pastTreshold: Int?,
            val soonTreshold: Int?,

            val liveExperienceFeeds: List<ExpFeedId>?,

            val liveCategoryFeedItems: LiveCategoryFeedItems?,
        )

        /**
         * Configuration du membership
         */
        @Serializable
        class Membership(
            val offeringId: String,

            val defaultOfferingId: String,

            val entitlementId: String,

            val planBox: PlanBox?,

            val thankYouScreen: ThankYouScreenAssets
        )
    }
}
