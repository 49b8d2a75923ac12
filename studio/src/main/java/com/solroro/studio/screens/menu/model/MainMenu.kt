/*
 * Lists the main menu's action items and sub-header titles. Each action takes its label from a
 * localized key named after the constant. The timelapse toggle and three membership items instead
 * consult a stored preference or the authentication service to choose wording, icon and opacity.
 * Icons and opacity are getters evaluated again on every read, whereas labels are fixed at first
 * read. Every constant is its own Koin component, so its services are injected lazily on first
 * use.
 */
package com.solroro.studio.screens.menu.model

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.solroro.studio.R
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.getLocalized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object MainMenu {

    enum class ActionItem(
        override val showNavigationIcon: Boolean = false
    ): MenuItem.ActionItem, KoinComponent {
        Subscribe,
        ConnectABox,
        FreeStand,
        ShareMembership,
        Discount,
        Timelapses,
        PrintDrawingSurface,
        Help,
        SwitchTimeLapse,
        Permissions,
        EditProfile,
        /**
         * Only this constant passes true, so it alone shows a navigation icon.
         */
        AdvancedSettings(true),
        ShareApp,
        Terms,
        PrivacyPolicy,
        JoinEvent,
        BackToEvent;

        private val localDataSvc: LocalDataSvc by inject()
        private val authenticationSvc: AuthenticationSvc by inject()

        /**
         * Computed once per constant; for SwitchTimeLapse the stored flag, true when unset, gives
         * the disable wording and is not read again afterwards.
         */
        override val text: MutableState<String> by lazy {
            mutableStateOf(
                when (this) {
                    SwitchTimeLapse -> if (localDataSvc.getBoolean(LocalDataKey.TimelapseEnabled, true)) getLocalized("MenuItemDisableTimeLapse") else getLocalized("MenuItemEnableTimeLapse")
                    else -> getLocalized("MenuItem$name")
                }
            )
        }

        override val icon: Int
            get() = when (this) {
                Subscribe -> R.drawable.menu_main_subscribe
                ConnectABox -> R.drawable.menu_main_connect_a_box
                // These three items use a disabled icon variant while the membership is inactive,
                // matching the reduced alpha below.
                FreeStand -> if(authenticationSvc.isMembershipActive()) R.drawable.menu_main_free_stand else R.drawable.menu_main_free_stand_disabled
                ShareMembership -> if(authenticationSvc.isMembershipActive()) R.drawable.menu_main_share_membership else R.drawable.menu_main_share_membership_disabled
                Discount -> if(authenticationSvc.isMembershipActive()) R.drawable.menu_main_discount else R.drawable.menu_main_discount_disabled
                Timelapses -> R.drawable.menu_main_timelapse
                PrintDrawingSurface -> R.drawable.menu_main_print_surface
                Help -> R.drawable.menu_main_support
                // Same stored flag and default as the label, but read fresh on every access.
                SwitchTimeLapse -> if (localDataSvc.getBoolean(LocalDataKey.TimelapseEnabled, true)) R.drawable.menu_main_disable_timelapse else R.drawable.menu_main_enable_timelapse
                Permissions -> R.drawable.menu_main_permissions
                EditProfile -> R.drawable.menu_main_edit_profile
                AdvancedSettings -> R.drawable.menu_main_advanced_settings
                ShareApp -> R.drawable.menu_main_share_app
                Terms -> R.drawable.menu_main_terms
                PrivacyPolicy -> R.drawable.menu_main_privacy
                JoinEvent, BackToEvent -> R.drawable.menu_main_join_event
            }

        override val textColor: Color
            /**
             * Resolves to the interface default, AppColor.foreground1.
             */
            @Composable get() = super.textColor

        /**
         * Membership items fade to 0.6 without an active membership; all other items keep the
         * default of 1.
         */
        override val alpha: Float get() = when (this) {
            FreeStand,
            ShareMembership,
            Discount -> if(authenticationSvc.isMembershipActive()) 1f else 0.6f

            else -> super.alpha
        }

        /**
         * No main menu item shows a notice.
         */
        override val notice: MenuItem.ActionItem.Notice?
            @Composable get() = null
    }

    enum class SubHeaderItem : MenuItem.SubHeaderItem {
        GetStarted,
        Membership,
        ExploreMore,
        Settings,
        More,
        Terms;

        /**
         * A fresh state on every read, e.g. GetStarted looks up key MenuSubtitleGetStarted.
         */
        override val text: MutableState<String>
            get() = mutableStateOf(getLocalized("MenuSubtitle$name"))
    }
}
