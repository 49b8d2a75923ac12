/*
 * The media kinds a caption can accompany, each holding its own name as value.
 */
package com.solroro.studio.components.space.addCaption

enum class AddCaptionViewContentType(val value: String) {
    Image("Image"),
    Video("Video")
}
