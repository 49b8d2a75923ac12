/*
 * Holds a project record with its cube grid, stages, experience settings and source image, and
 * derives a display image URL. coloredImageUrl returns the plain url when no template exists;
 * otherwise it fills the template's %TRANS% marker with transform segments joined by slashes.
 */
package com.solroro.canvas.Model.DataModels

data class Project(
    val createdAt: String = "",
    val cubes: List<Cube> = emptyList(),
    val dimensions: Dimensions = Dimensions(0,0),
    val id: String,
    val image: GalleryItemDataModel,
    val kitVersion: String = "",
    val name: String = "",
    val orientation: String = "",
    val owner: String = "",
    val status: String = "",
    val usedColors: List<String> = emptyList(),
    val metadata: ProjectMetadata? = null,
    val stages: Stages? = null,
    val product: String,
    val experience: ProjectExperience
) {
    data class ProjectExperience(
        val stages: StagesObject? = null,
        val name: String,
        val params: ProjectExperienceParams,
        val imageType: String? = null
    )

    data class ProjectExperienceParams(
        val experienceSlideshowId: String
    )

    data class StagesObject(
        var baselayer: String?,
        var traceFeed: String?,
        var traceFeedForEvents: String?,
        var paint: String?,
        var final: String?
    )

    /**
     * Status and mode are var, so a cube's state can change in place while its index stays fixed.
     */
    data class Cube(
        val index: Int,
        var status: String,
        var mode: Int,
    )

    data class User(
        val avatar: String,
        val email: String,
        val role: String,
        val user: UserX
    )

    data class UserX(
        val avatar: String,
        val email: String,
        val id: String
    )

    data class Dimensions(
        val cols: Int,
        val rows: Int,
    )

    data class Stages(
        var baselayer: Stage,
        var trace: Stage,
        var paint: Stage,
        var final: Stage
    )

    data class Stage(
        var type: String,
        var status: String
    )

    val coloredImageUrl: String
        get() {
            // An empty template has no marker to fill, so the plain url is returned unchanged.
            if (image.urlTemplate.length == 0) {
                return image.url
            }

            val text = ArrayList<String>()
            defaultBgTransform()?.let { text.add(it) }

            // Dropping empty segments keeps the join free of doubled slashes: ["a", "", "b"] gives
            // a/b, not a//b.
            text.removeAll { it == "" }
            // Every %TRANS% occurrence is replaced; with no segments the marker becomes an empty
            // string.
            return image.urlTemplate.replace("%TRANS%", text.joinToString("/"))
        }

    fun defaultBgTransform(): String? {
        return null
    }
}
