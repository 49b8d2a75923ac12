/*
 * Enumerates UI element kinds, each carrying the type string matched against server data, with
 * Unknown as the fallback kind.
 */
package com.solroro.studio.models.domain

import com.solroro.studio.utils.EnumCompanion
import com.solroro.studio.utils.WithValues

enum class UIElementType(override val value: Any): WithValues {
    FullCardImage("Image"),
    FullCardVideo("Video"),
    Slideshow("Slideshow"),
    Strip("Strip"),
    FeaturedCard("FeaturedCard"),
    Unknown("Unknown");

    companion object: EnumCompanion<UIElementType>
}
