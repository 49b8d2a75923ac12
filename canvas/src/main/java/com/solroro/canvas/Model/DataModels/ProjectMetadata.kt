/*
 * Mutable progress state for a project: current stage and step, slide index and visited slides.
 */
package com.solroro.canvas.Model.DataModels

import com.solroro.canvas.Utils.Networking.API

import java.io.Serializable

/**
 * Slide index defaults to 1, not 0, and the two annotated fields carry
 * API.SkipSerializationForServer.
 */
data class ProjectMetadata (
        val multiplyBackground: Boolean = false,
        var currentPosition: StagePosition? = null,
        var eventId: String? = null,
        var currentSlideIdx: Int = 1,
        var visitedSlides: ArrayList<Slide> = ArrayList(),
        @field:API.SkipSerializationForServer
        var serverProject: Boolean = true,
        @field:API.SkipSerializationForServer
        var lastTimelapseId: String = ""
    ){

    data class StagePosition(
            var stage: String,
            var step: String
    )

    /**
     * Serializable, unlike the enclosing class, and holds a Long progress for each slide index.
     */
    data class Slide(
            var index: Int,
            var progress: Long
    ) : Serializable

    enum class Stage{
        gallery,baselayer,paint,final,trace
    }
}
