/*
 * Wraps a feed item from the server for the UI. It copies the item's ids, name and URLs and maps
 * its raw type number and screen name to enums, with unknown values giving null. The visible and
 * hideAnimationEnabled flags are Compose state, so readers recompose when they change.
 */
package com.solroro.studio.models.domain

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.models.server.CatFeedItemServerModel
import com.solroro.studio.models.server.UIElementServerModel
import com.solroro.studio.utils.EnumCompanion
import com.solroro.studio.utils.WithValues

class CatFeedItemDomainModel(val serverModel: CatFeedItemServerModel) {

    enum class ItemType(override val value: Int) : WithValues {
        Feed(0),
        ExperiencesList(1),
        Experience(2),
        Banner(3),
        Video(4),
        Timelapses(5),
        Screen(6),
        Title(7);

        companion object : EnumCompanion<ItemType>
    }

    enum class ScreenTypeName(override val value: String) : WithValues {
        Discount("Discount"),
        Timelapse("Timelapse");

        companion object : EnumCompanion<ScreenTypeName>
    }

    val id = serverModel.id
    val catFeedId = serverModel.feed
    val experienceFeedId = serverModel.experienceFeed
    val experienceId = serverModel.experience
    val bannerUrl = serverModel.bannerUrl
    val videoUrl = serverModel.videoUrl
    /**
     * A null screenName becomes an empty string, which matches no entry and so gives null.
     */
    val screenName = ScreenTypeName.entries.firstOrNull { it.value == (serverModel.screenName ?: "") }
    /**
     * Matched on the numeric value: for example, 3 gives Banner and 9 gives null.
     */
    val type = ItemType.entries.firstOrNull { it.value == serverModel.type }

    // Mutable property for state
    var visible by mutableStateOf(true)
    var hideAnimationEnabled by mutableStateOf(true)

    val name = serverModel.name
    /**
     * The allowDismiss flag is copied only onto a converted server element; the fallback built
     * below when uiElement is null does not get it.
     */
    val uiElement = serverModel.uiElement?.toModel()?.apply {
        allowDismiss = serverModel.allowDismiss
    } ?: UIElementDomainModel(serverModel = UIElementServerModel(
        "",
        1f,
        UIElementServerModel.Params(null, null, null, null)
    ))

    val disabled = false

    fun toNavigateModel() = CatFeedItemNavigateModel(id.rawValue, name, type, catFeedId?.rawValue, experienceFeedId?.rawValue, experienceId?.rawValue, videoUrl, bannerUrl, screenName)
}
