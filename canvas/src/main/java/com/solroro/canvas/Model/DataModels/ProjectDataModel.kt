/*
 * Wraps one Project and holds the stage type and status enums.
 */
package com.solroro.canvas.Model.DataModels

data class ProjectDataModel (
    val project: Project
) {

    /**
     * Each value string here and below equals its constant's name.
     */
    enum class StageType(val value: String) {
        Predefined("Predefined"),
        Inspiration("Inspiration")
    }

    enum class StageStatus(val value: String) {
        New("New"),
        InProgress("InProgress"),
        Completed("Completed")
    }
}
