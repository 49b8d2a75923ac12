/*
 * Holds a serializable gallery item and builds its thumbnail URL by putting a chain of
 * transformation strings into a URL template. getThumbnail picks the template and gathers the
 * strings in a fixed order: a background transformation (from the caller or the current kit), an
 * optional canvas overlay, then a size transformation. The size and overlay strings come from
 * config paths. Empty entries are dropped before the strings are joined with slashes.
 */
package com.solroro.canvas.Model.DataModels

import com.solroro.canvas.Model.UserSettingsModel
import com.solroro.canvas.Utils.AppConfig
import java.io.Serializable

data class GalleryItemDataModel(
    var id: String = "",
    var name: String = "",
    var width: Int = 0,
    var height: Int = 0,
    var url: String = "",
    var thumbnail: String? = "",
    var urlTemplate: String = "",
    var posterTemplate: String = "",
    var lod: Int = 0,
    var background: String = "",
    var description: String = "",
    var kitVersion: String = "",
    var artist: Artist? = null,
    var isPersonalPhoto: Boolean = false,
    var sourceUrl: String = "",
    var outline: String = "",
    var original: String = "",
    var colors: List<Color>? = null,
    var filterUid: String = "",
    var isFav: Boolean = false,
    var favDir: String = "",
    var isPPLoaded: Boolean = false,
    var experience: ExperienceFeedDataModel.Experience? = null,
    var localOriginalImage : String = "",
    var wasAnimated: Boolean = false
) : Serializable {
    enum class ThumbnailSize {
        xs, small, med
    }
    // 썸네일 반환하기
    fun getThumbnail(thumbnailSize: ThumbnailSize, addCanvasOverlay: Boolean, backgroundTransformation: String? = null): String {
        // posterTemplate wins over urlTemplate. If both are empty, the raw url is returned with no
        // transformations.
        val tmpl = if (posterTemplate.isEmpty()) urlTemplate else posterTemplate
        if (tmpl.isEmpty())
            return url
        val trans = ArrayList<String>()
        // A non-empty caller value replaces the kit default. A null or empty value falls back to
        // defaultBgTransform, and a null result from that adds nothing.
        if (backgroundTransformation?.isNotEmpty() == true) trans.add(backgroundTransformation)
        else {
            val defaultBg = defaultBgTransform()
            if (defaultBg != null) trans.add(defaultBg)
        }
        if (addCanvasOverlay) trans.add(this.getCanvasThumbnailTransformation(thumbnailSize))
        trans.add(this.getThumbnailTransformation(thumbnailSize))
        // Missing config paths yield "", so removing empties avoids double slashes. For example,
        // ["bgT", "", "sizeT"] joins to "bgT/sizeT".
        trans.removeAll { it == "" }

        // Every %TRANS% is replaced. A template without that marker comes back unchanged.
        return tmpl.replace("%TRANS%", trans.joinToString(separator = "/"))
    }

    /**
     * Returns null when there is no current kit or when getBackground finds nothing for this
     * item's background key.
     */
    fun defaultBgTransform(): String? {
        val currKit = UserSettingsModel.getCurrentKit()
        val bg = currKit?.getBackground(this.background)
        return bg?.transformation
    }

    /**
     * Each size reads its own config path, and a missing value becomes "".
     */
    fun getThumbnailTransformation(size: ThumbnailSize): String{
        return when(size) {
            ThumbnailSize.xs -> AppConfig.getStringByPath("gallery/transformations/thumbnailXS") ?: ""
            ThumbnailSize.small -> AppConfig.getStringByPath("gallery/transformations/thumbnailSmall") ?: ""
            ThumbnailSize.med -> AppConfig.getStringByPath("gallery/transformations/thumbnailMed") ?: ""
        }
    }

    fun getCanvasThumbnailTransformation(size: ThumbnailSize): String{
        return when(size) {
            ThumbnailSize.xs -> AppConfig.getStringByPath("gallery/transformations/sketchCanvasXS") ?: ""
            ThumbnailSize.small -> AppConfig.getStringByPath("gallery/transformations/sketchCanvasSmall") ?: ""
            ThumbnailSize.med -> AppConfig.getStringByPath("gallery/transformations/sketchCanvasMed") ?: ""
        }
    }

    /**
     * The nested types are Serializable because Java serialization of the item also serializes its
     * artist and colors fields.
     */
    data class Artist(val id: String, val name: String) : Serializable
    data class Color(val color: String, val name: String, val code: String, val containers: Int, val requiredPaint: Float, val mixture: List<Mixture>) : Serializable
    data class Mixture(val spoons: List<String>,val part: Int, val tube: String, val name: String) : Serializable
}
