/*
 * Models a named tube set whose tubes sit in a string-keyed map, each with a code, name, Lab
 * values, and opacity and rgb strings.
 */
package com.solroro.canvas.Model.DataModels

import java.util.HashMap

data class TubeSetDataModel(
    val tubeSet: TubeSet
) {

    /**
     * Tubes live in a HashMap, so a repeated key keeps only one tube.
     */
    data class TubeSet(
            val id: String,
            val name: String,
            val tubes: HashMap<String, Tube>
            )
    data class Tube        (
            val code: String,
            val lab: Lab,
            val name: String,
            val opacity: String,
            val rgb: String
            )
    data class Lab  (
            val L: Double,
            val a: Double,
            val b: Double
            )


}
