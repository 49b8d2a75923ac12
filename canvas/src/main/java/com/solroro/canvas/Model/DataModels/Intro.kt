/*
 * Intro content: media, title and a replaceable, mutable list of slides.
 */
package com.solroro.canvas.Model.DataModels

import java.util.ArrayList

data class Intro (
    val media: Media,
    var slides: ArrayList<SlideShowDataModel.Slide>,
    val title: String
)
