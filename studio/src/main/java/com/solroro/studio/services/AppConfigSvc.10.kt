package com.solroro.studio.services

import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AppConfigSvc : KoinComponent {

    // Serialized app settings; nested holder types group related values.
    @Serializable
    class AppConfig(
        val appName: String?,
        val version: AppVersionSvc.AppVersion?,
        val servers: Servers?,
        val gmx: Gmx?,
        val sd: Sd?,
        val chatgpt: Chatgpt?,
        val hddEncryption: HddEncryption?,
        val space: Space?,
        val upscaleModels: List<UpscaleModel>?,
        val planBox: PlanBox?,
        val tooltip: Tooltip?,
        val noticeGuide: NoticeGuide?,
        val minimumProcessingCredits: Int,
        val purchase: PurchaseBox? = null
    ) {
        @Serializable
        class PlanBox(
            val showOriginalPrice: Boolean?,
            val monthlyOriginalPrice: Float?,
            val annualOriginalPrice: Float?,
            val annualPlusOriginalPrice: Float?,
            val discountBanner: String?
        )
        /**
         * All three base URLs are non-null with no default, so a config missing any of them fails
         * to deserialize instead of producing a partial Servers.
         */
        @Serializable class Servers(val apiBaseUrl: String, val spaceBaseUrl: String, val tinyLinksBaseUrl: String)
        /**
         * The delay has no default, so a config without it fails to deserialize.
         */
        @Serializable class Space(val postUploadTimelapseDelay: Int)
    }
}
