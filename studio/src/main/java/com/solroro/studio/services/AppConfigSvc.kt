package com.solroro.studio.services

import android.net.Uri
import android.util.Range
import com.solroro.studio.components.arCameraView.models.ARDetectionParams
import com.solroro.studio.components.arCameraView.models.TimelapseParams
import com.solroro.studio.models.id.CatFeedId
import com.solroro.studio.screens.photoEditor.FilterParamName
import com.solroro.studio.utils.filter.FDOGParams
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Holds the remotely downloaded app configuration. Most getters fall back to built-in values while
 * no config is loaded, but getConfigFilterRanges does not.
 */
class AppConfigSvc : KoinComponent {
    private val httpSvc by inject<HTTPSvc>()
    private val localDataSvc by inject<LocalDataSvc>()
    private var appConfig: AppConfig? = null

    private val logReportSvc by inject<LogReportSvc>()

    private val defaultEndpoint: Uri =
        Uri.parse("https://api.artsvc.example/")

    private var isDevEnvironment =
        localDataSvc.getBoolean(LocalDataKey.IsDevEnvironment, false)

    val defaultFilterRanges: Map<FilterParamName, Range<Float>> = mapOf(
        FilterParamName.Blackness to Range<Float>(0.0f, 0.6f),
        FilterParamName.Contours to Range<Float>(1.2f, 2.5f),
        FilterParamName.LineWidth to Range<Float>(0.05f, 0.9f),
        FilterParamName.Details to Range<Float>(50.0f, 150.0f),
        FilterParamName.MidTones to Range<Float>(0.0f, 0.8f),
    )

    private fun getFileRemoteUrl(): Uri {
        val envUrl = if (isDevEnvironment)
            "https://site.dev.artsvc.example/appconfig_e1.dat"
        else
            "https://site.artsvc.example/appconfig_e1.dat"

        return Uri.parse(envUrl)
    }

    /**
     * The flag is set before load() so getFileRemoteUrl() picks the new environment's file. If
     * that load fails, the config from the previous environment stays in place.
     */
    suspend fun setIsDevEnvironment(value: Boolean) {
        isDevEnvironment = value
        localDataSvc.saveBoolean(LocalDataKey.IsDevEnvironment, value)
        this.load()
    }

    fun isInitialized() = appConfig != null

    suspend fun load(): Boolean =
        try {
            // appConfig is assigned only on success, so a failed download keeps whatever was
            // loaded before.
            appConfig = httpSvc.downloadAndDecode<AppConfig>(getFileRemoteUrl())
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    fun getIsDevEnvironment(): Boolean = isDevEnvironment

    fun getApiBaseUrl(): Uri =
        appConfig?.servers?.apiBaseUrl?.let {
            Uri.parse("https://$it/")
        } ?: defaultEndpoint

    fun getLocalizationUrl() = appConfig?.general?.localization
    /**
     * An empty string means no offering is configured.
     */
    fun getOfferingId(): String {
        return appConfig?.membership?.defaultOfferingId ?: ""
    }

    fun getOfferingEntitlement(): String {
        return appConfig?.membership?.entitlementId ?: ""
    }

    /**
     * Throws if called before a successful load(). For each name, the config's two-element entry
     * is used first, then defaultFilterRanges. It throws only if both lack that name.
     */
    fun getConfigFilterRanges(): Map<FilterParamName, Range<Float>> = appConfig!!.cpxFilterRanges
        .let { sourceRanges ->
            FilterParamName.values().associateWith { filterParamName ->
                sourceRanges[filterParamName.value]
                    ?.let { Range<Float>(it[0], it[1]) }
                    ?: defaultFilterRanges[filterParamName]
                    ?: throw IllegalStateException("appConfig.cpxFilterRanges is missing range for ${filterParamName.value}")
            }
        }


    // Only the first channel takes the configured midtones values; the other two stay zero.
    fun getDefaultFilter() = FDOGParams(
        blackness = appConfig?.filterDefault?.blackness ?: 0.15f,
        contours = appConfig?.filterDefault?.contours ?: 2.1f,
        lineWidth = appConfig?.filterDefault?.lineWidth ?: 0.7f,
        details = appConfig?.filterDefault?.details ?: 100.0f,
        despeckle = appConfig?.filterDefault?.despeckle ?: 20,
        midtonesColor = floatArrayOf(
            appConfig?.filterDefault?.midtones ?: 0f,
            0f,
            0f
        ),
        midtonesChannelIntensity = (appConfig?.filterDefault?.midtonesColor ?: intArrayOf(217, 217, 217)) +
            intArrayOf(0, 0, 0, 0, 0, 0)
    )

    fun getMidtonesExportColor() : IntArray {
        return (appConfig?.filterDefault?.midtonesExportColor ?: intArrayOf(0, 0, 0))
    }

    fun getTimelapseParams(): TimelapseParams =
        appConfig?.ar?.timelapse?.let {
            TimelapseParams(
                enabled = it.enabled,
                fps = it.fps,
                freq = it.freq,
                lastFrameDuration = it.lastFrameDuration,
                minRawDurationMs = it.minRawDuration,
                bitrate = it.bitrate,
            )
        } ?: TimelapseParams()

    fun getARDetectionParams(): ARDetectionParams =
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
     * When the config has no value, dev returns null and production returns a fixed feed id.
     */
    fun getHelpFeedId_p8pgMjo(): CatFeedId? =
        appConfig?.stripFeeds?.techSupport_p8pgMjo ?:
            if (isDevEnvironment) null
            else CatFeedId("6684123c72233544a5b78cdb")

    fun avatarsUrl() = appConfig?.general?.avatars
    fun smartTraceOnVideoUrl() = appConfig?.ar?.smartTraceOnVideo
    fun smartTraceOffVideoUrl() = appConfig?.ar?.smartTraceOffVideo

    fun getSpaceBaseUrl() = appConfig?.servers?.spaceBaseUrl

    fun getTinyLinksBaseUrl() = appConfig?.servers?.tinyLinksBaseUrl

    fun getGoogleSignInClientId() = appConfig?.auth?.gClientId ?: ""

    /**
     * These flags stay false unless the config explicitly sets them to true.
     */
    fun shouldSendARSnapshot() = appConfig?.ar?.createSupportTicket == true

    /**
     * The template is filled with expId. The result is null when no template is configured.
     */
    fun getExpPageDeepLink(expId: String) = appConfig?.deepLinks?.expPage?.format(expId)
    fun getDefaultSmartTrace(): Boolean = appConfig?.ar?.defaultSmartTrace == true
    fun getStopProjectTimeout(): Int = appConfig?.creation?.heartbeat ?: 60

    fun getCatFeedId_p8pgMjo(): CatFeedId? = appConfig?.catFeeds?.categories_fmbt1PI
    fun getMyStudioExperience_nSF3Jvs() = appConfig?.general?.myStudioExperience_lmV4VcY

    fun getHomeCatFeedId_fmbt1PI(): CatFeedId =
        appConfig?.catFeeds?.home_fmbt1PI
            ?: CatFeedId("111111111111111111111111")

    fun getThanksScreenVideoUrl() : Uri? = appConfig?.membership?.thankYouScreen?.noGiftVideoUrl
    fun getThanksScreenWithGiftVideoUrl() : Uri? = appConfig?.membership?.thankYouScreen?.withGiftVideoUrl

    fun getOnboardingLastVideo() = appConfig?.general?.onboardingLastVideo
    fun autoDetectAspectRatio(): Boolean = appConfig?.ar?.autoDetectAspectRatio == true
}
