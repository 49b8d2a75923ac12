/*
 * Pairs text and a slideshow string with a nullable SlideShowDataModel assignable after
 * construction.
 */
package com.solroro.canvas.Model.DataModels

data class Technique (
    val text: String,
    val slideshow:String,
    var realSlideShow: SlideShowDataModel?

)
