/*
 * Defines the entries of the advanced settings menu: action items and the Account, Admin and
 * Developer sub-header titles, each exposing a label state and, for actions, an icon. Labels come
 * from localized keys built from the constant's name. The environment switch and the draft toggle
 * instead read the current config or a stored preference to pick their wording. Both services live
 * on the enclosing object and are first resolved when a label that needs them is built.
 */
package com.solroro.studio.screens.menu.model

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.solroro.studio.R
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.utils.getLocalized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object AdvancedSettingsMenu : KoinComponent {

    /**
     * Injected lazily through Koin; the action labels reach these services through the enclosing
     * object.
     */
    private val appConfigSvc: AppConfigSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()

    enum class ActionItem : MenuItem.ActionItem {
        LogIn,
        LogOut,
        Unsubscribe,
        DeleteAccount,
        SwitchToDev,
        PublicDraft,
        Vibrate,
        TestRateUs;

        // Built once per constant on first read and then kept, so a label keeps its first wording
        // until someone writes a new value into this state.
        override val text: MutableState<String> by lazy {
            mutableStateOf(
                when (this) {
                    // In the dev environment this item offers the way back to prod, otherwise the
                    // switch to dev.
                    SwitchToDev -> if (appConfigSvc.isDevEnvironment) getLocalized("MenuItemAdvancedSettingsSwitchToProd") else getLocalized("MenuItemAdvancedSettingsSwitchToDev")
                    // The stored flag defaults to false, so with nothing saved the label offers
                    // the switch to draft.
                    PublicDraft -> if (localDataSvc.getBoolean(LocalDataKey.ShowDraftExp, false)) getLocalized("MenuItemAdvancedSettingsSwitchToPublicExp") else getLocalized("MenuItemAdvancedSettingsSwitchToDraftExp")
                    TestRateUs -> "Test Rate Us"
                    Vibrate -> "Test Vibration"
                    else -> getLocalized("MenuItemAdvancedSettings$name")
                }
            )
        }

        override val icon: Int
            get() = when (this) {
                LogIn -> R.drawable.menu_main_log_in
                LogOut -> R.drawable.menu_main_log_out
                Unsubscribe -> R.drawable.menu_advanced_unsubscribe
                DeleteAccount -> R.drawable.menu_advanced_delete_account
                // The four developer actions share one icon.
                SwitchToDev, PublicDraft, Vibrate, TestRateUs -> R.drawable.menu_advanced_prod_dev
            }
    }

    enum class SubHeaderItem : MenuItem.SubHeaderItem {
        Account,
        Admin,
        Developer;

        /**
         * A new state object is made on each read, e.g. Account looks up key
         * MenuSubtitleAdvancedSettingsAccount.
         */
        override val text: MutableState<String>
            get() = mutableStateOf(getLocalized("MenuSubtitleAdvancedSettings$name"))
    }
}
