/*
 * Identifies each menu, using the constant's name as its raw value, e.g. "Main".
 */
package com.solroro.studio.screens.menu.model

import com.solroro.studio.models.id.Id

enum class MenuID : Id {
    Main,
    AdvancedSettings;

    override val rawValue: String
        get() = name
}
