/*
 * Wraps exactly one Stage, adding one level of nesting around it.
 */
package com.solroro.canvas.Model.DataModels

data class StageDataModel(
        val stage: Stage
)
