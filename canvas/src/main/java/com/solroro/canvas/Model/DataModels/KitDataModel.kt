/*
 * Holds one kit's configuration as a plain data class: cube list, resolution and density, spoon
 * sizes by key, colors, paint amounts, detail ranges, audit settings and named backgrounds, plus a
 * lookup of a background by name.
 */
package com.solroro.canvas.Model.DataModels

data class KitDataModel(
    val version: String,
    val product: String,
    val cubes: Array<Int>?,
    val cubeResolution: Int,
    val pixelsPerInch: Int,
    val spoons: HashMap<String, Spoon>,
    var units: String?,
    val colors: Array<Color>?,
    val paintPerCanvas: Float,
    val frameWidth: Float,
    val paintPerContainer: Float,
    val lod: Lod,
    val auditConfig: AuditConfig,
    val backgrounds: Array<Background>?,
    val default: String,
    val tubeSet: String
) {
    data class Color(
        var id: String,
        var name: String
    )

    data class Spoon(
        val size: Float
    )

    data class Lod(
        val units: String,
        val ranges: HashMap<String, String>
    )

    data class AuditConfig(
        val severities: HashMap<String, String>,
        val strict: Boolean
    )

    data class Background(
        val name: String,
        val url: String,
        val transformation: String,
        val transformationMultiply: String
    )

    /**
     * Scans backgrounds in order and returns the first whose name matches exactly, so duplicate
     * names resolve to the earliest entry; a null array or no match gives null.
     */
    fun getBackground(name: String): Background? {
        backgrounds?.forEach { if (it.name == name) return it }
        return null
    }
}
