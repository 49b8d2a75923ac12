/*
 * Holds one stage's button text, colour picker, feed, intro and name, with timestamps kept as
 * strings.
 */
package com.solroro.canvas.Model.DataModels

data class Stage (
        val nextButtonText: String,
        val colorPicker: ColorPicker,
        val createdAt: String,
        val feed: Feed,
        val id: String,
        val intro: Intro,
        val lastUpdate: String,
        val name: String,
        val type: String
)
