/*
 * Pairs a ratio with a slideshow, both held as strings.
 */
package com.solroro.canvas.Model.DataModels

data class BlendSlide(
	val ratio: String,
	val slideshow: String
)
