/*
 * Fetches one configuration document from a dev or production location, holds the decoded
 * AppConfig in memory and turns its values into typed results for the rest of the app. load() goes
 * through HTTPSvc and replaces the held config only when the download and decoding both succeed.
 * setIsDevEnvironment stores the flag through LocalDataSvc and then reloads, so the environment
 * choice survives restarts. Each getter reads appConfig when it is called, so its value changes
 * after every successful load without any notification. The nested classes describe the serialized
 * shape, and any missing non-nullable member makes decoding fail.
 */
package com.solroro.studio.services

import android.net.Uri
import android.util.Range
import com.solroro.studio.components.arCameraView.models.ARDetectionParams
import com.solroro.studio.components.arCameraView.models.TimelapseParams
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.models.id.CatFeedItemId
import com.solroro.studio.models.id.ExpFeedId
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.screens.photoEditor.FilterParamName
import com.solroro.studio.utils.filter.FDOGParams
import com.solroro.studio.utils.serializers.UriSerializer
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds the remotely downloaded app configuration. Most getters fall back to built-in values while
 * no config is loaded, but configFilterRanges does not.
 */
class AppConfigSvc : KoinComponent {
    /**
     * Koin resolves these lazily on first access, so the initializer of isDevEnvironment is what
     * first resolves localDataSvc.
     */
    private val httpSvc by inject<HTTPSvc>()
    private val localDataSvc by inject<LocalDataSvc>()
    /**
     * Null until the first successful load; a failed load keeps whatever config was there before.
     */
    private var appConfig: AppConfig? = null

    private val logReportSvc by inject<LogReportSvc>()

    /**
     * Returned by apiBaseUrl whenever no config, or no servers.apiBaseUrl value, is available.
     */
    private val defaultEndpoint: Uri =
        Uri.parse("https://api.artsvc.example/")

    /**
     * Read once from local storage at construction, defaulting to false; private set means only
     * setIsDevEnvironment changes it afterwards.
     */
    var isDevEnvironment =
        localDataSvc.getBoolean(LocalDataKey.IsDevEnvironment, false)
        private set

    /**
     * Per-parameter fallback that configFilterRanges uses when the downloaded map has no entry for
     * a parameter.
     */
    val defaultFilterRanges: Map<FilterParamName, Range<Float>> = mapOf(
        FilterParamName.Blackness to Range<Float>(0.0f, 0.6f),
        FilterParamName.Contours to Range<Float>(1.2f, 2.5f),
        FilterParamName.LineWidth to Range<Float>(0.05f, 0.9f),
        FilterParamName.Details to Range<Float>(50.0f, 150.0f),
        FilterParamName.MidTones to Range<Float>(0.0f, 0.8f),
    )

    /**
     * Evaluated on every load, so a change to isDevEnvironment takes effect at the next load call.
     */
    private fun getFileRemoteUrl(): Uri {
        val envUrl = if (isDevEnvironment)
            "https://site.dev.artsvc.example/appconfig_e1.dat"
        else
            "https://site.artsvc.example/appconfig_e1.dat"

        return Uri.parse(envUrl)
    }

    /**
     * The flag is stored before reloading, so it persists even if the reload fails; in that case
     * appConfig still holds the previous environment's config.
     */
    suspend fun setIsDevEnvironment(value: Boolean) {
        isDevEnvironment = value
        localDataSvc.saveBoolean(LocalDataKey.IsDevEnvironment, value)
        this.load()
    }

    /**
     * True after at least one successful load; it never returns to false because load never clears
     * appConfig.
     */
    fun isInitialized() = appConfig != null

    /**
     * The assignment happens only after downloadAndDecode returns, so any thrown exception leaves
     * appConfig unchanged and yields false.
     */
    suspend fun load(): Boolean =
        try {
            appConfig = httpSvc.downloadAndDecode<AppConfig>(getFileRemoteUrl())
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    val apiBaseUrl: Uri get() =
        appConfig?.servers?.apiBaseUrl?.let {
            Uri.parse("https://$it/")
        } ?: defaultEndpoint

    /**
     * Null while no config is loaded; callers must handle a missing localization location.
     */
    fun getLocalizationUrl() = appConfig?.general?.localization
    /**
     * Reads membership.defaultOfferingId and gives an empty string when no config is loaded.
     */
    val offeringId: String get() {
        return appConfig?.membership?.defaultOfferingId ?: ""
    }

    val offeringEntitlement: String get() {
        return appConfig?.membership?.entitlementId ?: ""
    }

    /**
     * Call this only after isInitialized() is true. Each parameter's value string is looked up in
     * the map, and the first two list elements become the lower and upper bounds. A list shorter
     * than two throws, and Range itself rejects a lower bound above the upper one. If a parameter
     * is absent from both maps, the getter throws IllegalStateException.
     */
    val configFilterRanges: Map<FilterParamName, Range<Float>> get() = appConfig!!.cpxFilterRanges
        .let { sourceRanges ->
            FilterParamName.values().associateWith { filterParamName ->
                sourceRanges[filterParamName.value]
                    ?.let { Range<Float>(it[0], it[1]) }
                    ?: defaultFilterRanges[filterParamName]
                    ?: throw IllegalStateException("appConfig.cpxFilterRanges is missing range for ${filterParamName.value}")
            }
        }


    // Only the first channel takes the configured midtones values; the other two stay zero.
    val defaultFilter get() = FDOGParams(
        blackness = appConfig?.filterDefault?.blackness ?: 0.15f,
        contours = appConfig?.filterDefault?.contours ?: 2.1f,
        lineWidth = appConfig?.filterDefault?.lineWidth ?: 0.7f,
        details = appConfig?.filterDefault?.details ?: 100.0f,
        despeckle = appConfig?.filterDefault?.despeckle ?: 20,
        spotLevels = floatArrayOf(
            appConfig?.filterDefault?.midtones ?: 0f,
            0f,
            0f
        ),
        spotColors = (appConfig?.filterDefault?.midtonesColor ?: intArrayOf(217, 217, 217)) +
            intArrayOf(0, 0, 0, 0, 0, 0)
    )

    /**
     * Falls back to an all-zero triple, which is black if the array is read as RGB.
     */
    val midtonesExportColor: IntArray get() {
        return (appConfig?.filterDefault?.midtonesExportColor ?: intArrayOf(0, 0, 0))
    }

    /**
     * Config fields are renamed on the way: freq becomes timelapseFrequency and minRawDuration
     * becomes minRecordDuration.
     */
    val timelapseParams: TimelapseParams get() =
        appConfig?.ar?.timelapse?.let {
            TimelapseParams(
                isTimelapseEnabled = it.enabled,
                timelapseFps = it.fps,
                timelapseFrequency = it.freq,
                lastFrameDuration = it.lastFrameDuration,
                minRecordDuration = it.minRawDuration,
                bitrate = it.bitrate,
            )
        } ?: TimelapseParams()

    /**
     * Both branches pass arguments by position, so the fallback means minCorners 4, snapToCorners
     * true, minCornerDiffThreshold 10 and minCornersMovedThreshold 4.
     */
    val arDetectionParams: ARDetectionParams get() =
        appConfig?.ar?.let {
            ARDetectionParams(
                it.minCorners,
                it.snapToCorners,
                it.minCornerDiffThreshold,
                it.minCornersMovedThreshold
            )
        } ?: ARDetectionParams(
            4, true, 10, 4
        )

    fun appTermsUrl() = appConfig?.general?.appTerms
    fun privacyPolicyUrl() = appConfig?.general?.privacyPolicy

    /**
     * A loaded config without techSupport also falls back. The dev environment then gets null, and
     * production gets a fixed feed id.
     */
    fun getHelpFeedId(): CatFeedId? =
        appConfig?.stripFeeds?.techSupport ?:
            if (isDevEnvironment) null
            else CatFeedId("6684123c72233544a5b78cdb")

    fun avatarsUrl() = appConfig?.general?.avatars
    fun smartTraceOnVideoUrl() = appConfig?.ar?.smartTraceOnVideo
    fun smartTraceOffVideoUrl() = appConfig?.ar?.smartTraceOffVideo

    fun getSpaceBaseUrl() = appConfig?.servers?.spaceBaseUrl

    val tinyLinksBaseUrl get() = appConfig?.servers?.tinyLinksBaseUrl

    /**
     * Empty string when the config or its auth section is missing.
     */
    val googleSignInClientId get() = appConfig?.auth?.GClientId ?: ""

    /**
     * Comparing with true turns a missing config into false.
     */
    fun shouldSendARSnapshot() = appConfig?.ar?.createSupportTicket == true

    /**
     * The expPage template is passed to String.format with expId as its only argument; a template
     * without a format specifier is returned unchanged.
     */
    fun getExpPageDeepLink(expId: String) = appConfig?.deepLinks?.expPage?.format(expId)
    val defaultSmartTrace: Boolean get() = appConfig?.ar?.defaultSmartTrace == true
    /**
     * Falls back to 60 when no config is loaded.
     */
    val stopProjectTimeout: Int get() = appConfig?.creation?.heartbeat ?: 60

    val catFeedId: CatFeedId? get() = appConfig?.catFeeds?.categories
    val myStudioExperience get() = appConfig?.general?.myStudioExperience

    /**
     * Never null, because a fixed feed id replaces a missing config.
     */
    fun getHomeCatFeedId(): CatFeedId =
        appConfig?.catFeeds?.home
            ?: CatFeedId("111111111111111111111111")

    val thanksScreenVideoUrl : Uri? get() = appConfig?.membership?.thankYouScreen?.noGiftVideoUrl
    val thanksScreenWithGiftVideoUrl : Uri? get() = appConfig?.membership?.thankYouScreen?.withGiftVideoUrl

    val onboardingLastVideo get() = appConfig?.general?.onboardingLastVideo
    fun autoDetectAspectRatio(): Boolean = appConfig?.ar?.autoDetectAspectRatio == true

    /**
     * An empty shareApp string is treated like a missing one and becomes null.
     */
    val shareAppLink get() = appConfig?.deepLinks?.shareApp.takeIf { it != "" }

    val planBox get() = appConfig?.membership?.planBox
    /**
     * Zero when no config or space section is available.
     */
    val postUploadTimelapseDelay get() = appConfig?.space?.postUploadTimelapseDelay ?: 0
    /**
     * False both when no config is loaded and when uploadPP is null.
     */
    fun canUploadPPToTheServer(): Boolean {
        return appConfig?.general?.uploadPP ?: false
    }

    val onlineStoreUrl: Uri get() = appConfig?.general?.onlineStore ?: Uri.parse("https://shop.example")
    val discountsFeedId: CatFeedId? get() = appConfig?.catFeeds?.membersDiscounts
    /**
     * Never null; a fixed strip id stands in for a missing config or a null homeScreenFeedsStrip.
     */
    fun getHomeFeedStripId(): CatFeedId = appConfig?.catFeeds?.homeScreenFeedsStrip ?: CatFeedId("000000000000000000000000")

    // Falls back to 10800 when the value is missing or zero
    fun getFeaturedCardRotationRate(): Int = appConfig?.catFeeds?.featuredCardRotationRate.takeIf { it != null && it != 0 } ?: 10800

    /**
     * When nothing is configured, a fixed feed and display name are substituted.
     */
    val stickyDismissibleFeed: AppConfig.DismissibleFeed get() = appConfig?.general?.stickyDismissibleFeed ?: AppConfig.DismissibleFeed(
        CatFeedId("680fe4efba2ebe28931a985e"),
        "Start Creating with Artfolio"
    )

    /**
     * The elvis operator only catches null, so an empty list from the config is returned as-is.
     * Without a configured list, dev falls back to two fixed items and production to one.
     */
    val liveMultipleCardId: List<CatFeedItemId> get() {
        return appConfig?.liveExperiences?.liveCategoryFeedItems?.multipleLiveExperienceStripItems ?: if (isDevEnvironment) listOf(
            CatFeedItemId("66fec9ee78639ce14e9fa18c"),
            CatFeedItemId("66fecb9e78639ce14e9fa216")
        ) else listOf(
            CatFeedItemId("685d640bba2ebe28932fd314")
        )
    }

    /**
     * Same rule as liveMultipleCardId: a configured empty list is kept, and the fallback ids
     * depend on isDevEnvironment.
     */
    val liveSingleCardId: List<CatFeedItemId> get() =  appConfig?.liveExperiences?.liveCategoryFeedItems?.singleLiveExperienceStripItems ?: if (isDevEnvironment) listOf(
        CatFeedItemId("665454ff27b46cefc9597607"),
        CatFeedItemId("6842c6dee37639d0e6e3f4fe")
    ) else listOf(
        CatFeedItemId("685d63a363ee72cd06664a69")
    )

    // Live experience status thresholds, with defaults when the config has none
    val liveExperiencePastTreshold: Int get() = appConfig?.liveExperiences?.pastTreshold ?: 3600

    val liveExperienceSoonTreshold: Int get() = appConfig?.liveExperiences?.soonTreshold ?: 3600

    /**
     * The future threshold's default is twelve times the other two (43200 versus 3600).
     */
    val liveExperienceFutureTreshold: Int get() = appConfig?.liveExperiences?.futureTreshold ?: 43200

    /**
     * The fallback is always a single-element list whose id depends on isDevEnvironment.
     */
    val liveExperiencesFeeds: List<ExpFeedId> get() {
        return appConfig?.liveExperiences?.liveExperienceFeeds?: listOf(
            if (isDevEnvironment)
                ExpFeedId("676964ee43e230e71a1b1fb1")
            else
                ExpFeedId("685d6333ba2ebe28932fd2f1")
        )
    }

    /**
     * Reads a top-level field of AppConfig and uses the same single-id fallback pattern as
     * liveExperiencesFeeds.
     */
    val comingSoonExperienceFeeds: List<ExpFeedId> get() = appConfig?.comingSoonExperienceFeeds ?: listOf(
        if (isDevEnvironment)
            ExpFeedId("64b6a244c63214a70c971bc4")
        else
            ExpFeedId("64b6a305e6535ffce1b0c3f6")
    )

    /**
     * Sections typed without ? must appear in the downloaded document, or decoding throws and
     * load() returns false.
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
        ) {
        /**
         * Nested class: AR configuration. Uri fields need UriSerializer, having no built-in
         * serializer.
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
        ){
            /**
             * Every field is required; a missing timelapse block makes the whole Ar section, and
             * therefore the whole config, fail to decode.
             */
            @Serializable
            class Timelapse(
                val enabled: Boolean,
                val fps: Int,
                val freq: Int,
                val minRawDuration: Int,
                val lastFrameDuration: Double,
                val bitrate: Int
            ) {
                companion object {

                }
            }

            companion object {

            }
        }

        // GClientId is exposed through googleSignInClientId, and the whole section may be null.
        @Serializable
        class AuthInfo(
            val GClientId: String
        ){
            companion object {

            }
        }

        // expPage is a format template consumed by getExpPageDeepLink, and an empty shareApp
        // counts as absent.
        @Serializable
        class DeepLinks(
            val expPage: String,
            val shareApp: String,
        )

        // home and categories are required, while a zero or null featuredCardRotationRate falls
        // back to 10800 in its getter.
        @Serializable
        class CatFeeds(
            val home: CatFeedId,
            val solroroStore: CatFeedId?,
            val categories: CatFeedId,
            val membersDiscounts: CatFeedId?,
            val homeScreenFeedsStrip: CatFeedId?,
            val featuredCardRotationRate: Int?,
        )

        // heartbeat feeds stopProjectTimeout.
        @Serializable
        class Creation(
            val heartbeat: Int,
        )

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

        // filters defaults
        @Serializable
        class FilterDefault(
            val blackness: Float,
            val contours: Float,
            val lineWidth: Float,
            val details: Float,
            val despeckle: Int,
            val blur: Boolean,
            val midtones: Float,
            val midtonesColor: IntArray,
            val midtonesExportColor: IntArray
        )

        // Uri has no built-in serializer, so each Uri field names UriSerializer. The four non-null
        // Uri values and myStudioExperience are required.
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

        // Either list may be null, and its getter then picks an environment-specific default.
        @Serializable
        class LiveCategoryFeedItems(
            val multipleLiveExperienceStripItems: List<CatFeedItemId>?,
            val singleLiveExperienceStripItems: List<CatFeedItemId>?
        )

        // Each threshold is nullable, so one can be left out without losing the others.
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

        // All fields are optional, and the whole object is handed out through the planBox getter.
        @Serializable
        class PlanBox(
            val showOriginalPrice: Boolean?,
            val monthlyOriginalPrice: Float?,
            val annualOriginalPrice: Float?,
            val annualPlusOriginalPrice: Float?,
            val discountBanner: String?
        )
        // apiBaseUrl holds only a host that the apiBaseUrl getter wraps, while the other two
        // values are returned as raw strings.
        @Serializable class Servers(val apiBaseUrl: String, val spaceBaseUrl: String, val tinyLinksBaseUrl: String)
        // The delay defaults to 0 in its getter only when the config itself is absent, since this
        // field is required.
        @Serializable class Space(val postUploadTimelapseDelay: Int)

        // A null techSupport makes getHelpFeedId use its environment-based fallback.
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

        // Both videos are required and are read through thanksScreenVideoUrl and
        // thanksScreenWithGiftVideoUrl.
        @Serializable
        class ThankYouScreenAssets(
            @Serializable(UriSerializer::class)
            val withGiftVideoUrl: Uri,
            @Serializable(UriSerializer::class)
            val noGiftVideoUrl: Uri,
        )
    }
}
