/*
 * Describes what the avatar screen shows: the avatars on offer, whether a photo avatar may be
 * used, and the listener that receives the user's picks.
 */
package com.solroro.studio.screens.personalization.chooseAvatar

import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.models.domain.PersonalizationAvatarDomainModel

data class PersonalizationChooseAvatarUIState(
    val avatars: List<PersonalizationAvatarDomainModel> = emptyList(),
    val listener: Listener,
    val allowPhotoAvatar: Boolean = false,
) {
    /**
     * Declared in the body, so it is not part of equals or copy() and is rebuilt the same way in
     * every instance.
     */
    val toolbarConfig: ToolbarConfig =
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            endItem = ToolbarItemConfig.help,
        )

    /**
     * The screen reports choices only through these two callbacks.
     */
    interface Listener {
        fun onSelectAvatar(avatar: PersonalizationAvatarDomainModel)

        fun onPickSystemImage()
    }
}
