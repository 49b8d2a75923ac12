/*
 * Describes an experience feed as plain data. A root wraps one FeedDataModel, whose list of
 * FeedItem entries each carry a UiElement for display, optional FeedItemParams and an optional
 * Experience with its paper, tutorial and description details. The types hold no logic, and
 * nothing here parses or validates the data. Every type from FeedItem down implements
 * Serializable, so a FeedItem or Experience can go through Java serialization only while each
 * field it holds stays Serializable.
 */
package com.solroro.canvas.Model.DataModels

import java.io.Serializable

/**
 * The root and FeedDataModel do not implement Serializable, so only items and their contents can
 * be serialized this way.
 */
data class ExperienceFeedDataModel(
    val feed: FeedDataModel
) {

    /**
     * The backticks let the modifier keyword protected serve as a property name. Like every
     * default here, false applies only when a Kotlin constructor call omits the argument.
     */
    data class FeedDataModel(
        val id: String,
        val name: String,
        val description: String,
        val `protected`: Boolean = false,
        val feedItems: ArrayList<FeedItem>
    )

    /**
     * uiElement and params have no defaults, so every constructor call must pass both. params may
     * be passed as null.
     */
    data class FeedItem(
        val createdAt: String = "",
        val experience: Experience? = null,
        val id: String = "",
        val lastUpdate: String = "",
        val name: String = "",
        val order: Int = 0,
        val status: Int = 0,
        val type: Int = 0,
        val uiElement: UiElement,
        val params: FeedItemParams?
    ) : Serializable

    data class FeedItemParams(
        var eventCode: String?,
        var feedId: String?,
        var openUrl: String?
    ) : Serializable

    data class Experience(
        val createdAt: String = "",
        val galleryImage: String = "",
        val id: String = "",
        val lastUpdate: String = "",
        val lod: Int,
        val longDescription: List<LongDescription>,
        val moreSamplesImages: ArrayList<String>? = null,
        val name: String,
        val poster: UiElement,
        val secondaryTitle: String = "",
        val shortDescription: String,
        val params: PaperParams? = null,
        val shortName: String = "",
        val status: Int = 0,
        val tags: List<String>? = null,
        val thumbnail: String = "",
        val isPersonalPhoto: Boolean = false,
        val shouldStartProjectCreation: Boolean = false,
        var isSelected: Boolean = false,
        var isPaper: Boolean = false,
        var `protected`: Boolean = false,
        var imageType: String?,
        var product: String
    ) : Serializable

    data class PaperParams(
        val experienceSlideshowId: String,
        val paperBackgrounds: ArrayList<PaperBackground>,
        val tutorialSlideshow: TutorialSlideShow,
        val paperThumbnail: String? = null,
        var printStep: String?,
        var printTitle: String?,
        var printBody: String?,
        var printButton: String?,
        var chooseStep: String?,
        var chooseTitle: String?,
        var chooseBody: String?,
        var chooseImage: String?,
        var howTitle: String?,
        var howSubtitle: String?,
        var howTextsOff: Boolean?
    ) : Serializable

    data class PaperBackground(
        val url: String,
        val thumbnail: String
    ) : Serializable

    data class TutorialSlideShow(
        val params: TutorialSlideShowParams,
        val type: String,
        val aspectRatio: Double
    ) : Serializable

    data class TutorialSlideShowParams(
        val slideshowId: String,
        val poster: String
    ) : Serializable

    data class LongDescription(val title: String, val body: String) : Serializable

    data class UiElement(
        val aspectRatio: Double,
        val params: UiElementParams,
        val type: String,
        val title: String? = null,
        val tagline: String? = null,
        val taglineBulletColor: String? = null
    ) : Serializable

    data class UiElementParams(
        val url: String? = null,
        val poster: String? = null,
        val slideshowId: String? = null
    ) : Serializable

    /**
     * Enum names are case-sensitive: ExpProduct.valueOf("Paper") returns Paper, while
     * valueOf("paper") throws IllegalArgumentException.
     */
    enum class ExpFlow : Serializable { Stages, Slideshow }
    enum class ExpProduct : Serializable { Sketch, Paper, GreetingCard, Postcard }
    enum class ExpImageType : Serializable { Gallery, GroupMembers, PersonalPhoto, Text }
}
