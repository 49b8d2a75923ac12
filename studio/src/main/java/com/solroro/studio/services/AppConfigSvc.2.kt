package com.solroro.studio.services

import android.net.Uri
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.models.id.CatFeedItemId
import com.solroro.studio.models.id.ExpFeedId
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

/**
 * Every getter reads appConfig at call time. Until a config is set, each returns its built-in
 * default.
 */
class AppConfigSvc : KoinComponent {

    private var isDevEnvironment = false
    private var appConfig: AppConfig? = null

    /**
     * A null link stays null and an empty string also becomes null, so callers never get an empty
     * link.
     */
    val shareAppLink get() = appConfig?.deepLinks?.shareApp.takeIf { it != "" }

    val planBox get() = appConfig?.membership?.planBox
    /**
     * 0 when no config value is present.
     */
    val postUploadTimelapseDelay get() = appConfig?.space?.postUploadTimelapseDelay ?: 0
    /**
     * False when the config or the flag is absent.
     */
    fun canUploadPPToTheServer(): Boolean {
        return appConfig?.general?.uploadPP ?: false
    }

    val onlineStoreUrl: Uri get() = appConfig?.general?.onlineStore ?: Uri.parse("https://shop.example")
    val discountsFeedId_p8pgMjo: String? get() = appConfig?.catFeeds?.membersDiscounts_p8pgMjo
    val homeFeedStripId_fmbt1PI: String get() = appConfig?.catFeeds?.homeScreenFeedsStrip_p8pgMjo ?: "000000000000000000000000"

    // Falls back to 10800 when the value is missing or zero
    val featuredCardRotationRate: Int get() = appConfig?.catFeeds?.featuredCardRotationRate.takeIf { it != null && it != 0 } ?: 10800

    val stickyDismissibleFeed: AppConfig.DismissibleFeed get() = appConfig?.general?.stickyDismissibleFeed ?: AppConfig.DismissibleFeed(
        CatFeedId("680fe4efba2ebe28931a985e"),
        "Start Creating with Artfolio",
        null
    )

    val liveMultipleCardId: List<CatFeedItemId> get() {
        // Only a null list falls back. An empty list from the config is returned as is. The
        // fallback IDs depend on isDevEnvironment.
        return appConfig?.liveExperiences?.liveCategoryFeedItems?.multipleLiveExperienceStripItems ?: if (isDevEnvironment) listOf(
            CatFeedItemId("66fec9ee78639ce14e9fa18c"),
            CatFeedItemId("66fecb9e78639ce14e9fa216")
        ) else listOf(
            CatFeedItemId("685d640bba2ebe28932fd314")
        )
    }

    val liveSingleCardId: List<CatFeedItemId> get() =  appConfig?.liveExperiences?.liveCategoryFeedItems?.singleLiveExperienceStripItems ?: if (isDevEnvironment) listOf(
        CatFeedItemId("665454ff27b46cefc9597607"),
        CatFeedItemId("6842c6dee37639d0e6e3f4fe")
    ) else listOf(
        CatFeedItemId("685d63a363ee72cd06664a69")
    )

    // Live experience status thresholds, with defaults when the config has none
    val liveExperiencePastTreshold: Int get() = appConfig?.liveExperiences?.pastTreshold ?: 3600

    val liveExperienceSoonTreshold: Int get() = appConfig?.liveExperiences?.soonTreshold ?: 3600

    val liveExperienceFutureTreshold: Int get() = appConfig?.liveExperiences?.futureTreshold ?: 43200

    /**
     * Falls back to a single feed, chosen by isDevEnvironment.
     */
    val liveExperiencesFeeds: List<ExpFeedId> get() {
        return appConfig?.liveExperiences?.liveExperienceFeeds?: listOf(
            if (isDevEnvironment)
                ExpFeedId("676964ee43e230e71a1b1fb1")
            else
                ExpFeedId("685d6333ba2ebe28932fd2f1")
        )
    }

    val comingSoonExperienceFeeds: List<ExpFeedId> get() = appConfig?.comingSoonExperienceFeeds ?: listOf(
        if (isDevEnvironment)
            ExpFeedId("64b6a244c63214a70c971bc4")
        else
            ExpFeedId("64b6a305e6535ffce1b0c3f6")
    )

    /**
     * Non-null fields have no default values, so a payload that lacks one of them fails to decode.
     */
    @Serializable
    class AppConfig (
        val auth: AuthInfo?,
        val general: General,
        val ar: Ar,
        val expFeeds: ExpFeeds?,
        val filterDefault: FilterDefault,
        val cpxFilterRanges: Map<String, List<Float>>,
        val membership: Membership,
        val servers: Servers,
        val deepLinks: DeepLinks,
        val creation: Creation,
        val catFeeds: CatFeeds,
        val space: Space,
        val stripFeeds: StripFeeds?,
        val liveExperiences: LiveExperiences?,
        val comingSoonExperienceFeeds: List<ExpFeedId>?,
        )
}
