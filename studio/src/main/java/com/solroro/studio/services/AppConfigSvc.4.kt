package com.solroro.studio.services

import android.net.Uri
import com.solroro.studio.utils.serializers.UriSerializer
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent

class AppConfigSvc: KoinComponent {

    /**
     * Property names are the JSON keys as written, so input needs "Auth" and "Ar" with this
     * casing. No field has a default, so any missing key fails decoding.
     */
    @Serializable
    class AppConfig(
        val Auth: AuthInfo,
        val Ar: Ar
    ){
        /**
         * The private timelapse is still decoded, as constructor properties are serialized
         * whatever their visibility. Uri fields need UriSerializer, having no built-in serializer.
         */
        @Serializable
        class Ar(
            val minDuration: Int,
            val minCorners: Int,
            val snapToCorners: Boolean,
            val minCornerDiffThreshold: Int,
            val minCornersMovedThreshold: Int,
            val surfaceBorder: Boolean,
            private val timelapse: Timelapse,
            @Serializable(with = UriSerializer::class)
            val smartTraceOnVideo: Uri,
            @Serializable(with = UriSerializer::class)
            val smartTraceOffVideo: Uri,
            val defaultSmartTrace: Boolean,
            val createSupportTicket: Boolean,
            val autoDetectAspectRatio: Boolean
        ){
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

        @Serializable
        class AuthInfo(
            val GClientId: String
        ){
            companion object {

            }
        }

        companion object {

        }
    }


}
