/*
 * Holds slideshow data as nested Kotlin data classes: a Slideshow owns an ArrayList of Slide
 * entries, each with optional Params, which may carry a PromotionSlideBackground. Slide mixes
 * values fixed at construction with vars that callers can change afterwards.
 */
package com.solroro.canvas.Model.DataModels

import android.graphics.Bitmap
import java.io.Serializable
import java.util.ArrayList

data class SlideShowDataModel(
    val slideshow: Slideshow
) {
    data class Slideshow(
        val createdAt: String,
        val description: String,
        val id: String,
        val lastUpdate: String,
        val name: String,
        val slides: ArrayList<Slide>,
        val title: String
    )

    /**
     * Slide's vars, such as index and playerIndex (default -1), are constructor properties, so
     * they count in equals and hashCode; changing one alters the slide's hash after it is stored
     * in a hashed collection.
     */
    data class Slide(
        val aspectRatio: Double,
        val name: String,
        val params: Params?,
        val type: String,
        var autoAdvance: Boolean = false,
        var isLast: Boolean = false,
        var isFirst: Boolean = false,
        val endZoneDuration: Int = 0,
        val endTitle: String = "",
        var playerIndex: Int = -1,
        var isViewed: Boolean = false,
        @Transient var bitmap: Bitmap? = null, // decoded on the device, neither sent nor serialised
        var lastPlayerPosition: Long = 0L,
        var url: String = "",
        val title: String = "",
        val duration: Int = 0,
        var index: Int = -1,
    ) : Serializable

    /**
     * Only url has no default; a Params built from url alone has opacity 1.0f, loop false, a null
     * background, null nextButtonText and empty strings.
     */
    data class Params(
        val opacity: Float = 1.0f,
        val url: String,
        var loop: Boolean = false,
        val background: PromotionSlideBackground? = null,
        val campaign: String = "",
        val messageBodyFirst: String = "",
        val messageBodySecond: String = "",
        val nextButtonText: String? = null,
    ) : Serializable

    data class PromotionSlideBackground(
        val type: String,
        val loop: Boolean,
        val url: String
    ) : Serializable
}
