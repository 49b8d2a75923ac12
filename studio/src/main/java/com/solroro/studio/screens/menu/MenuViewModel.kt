/*
 * Exposes a menu's UI state to Compose by getting a MenuViewModel for the given menuID and
 * returning its uiState. It also hands the view model a lambda that looks up the hosting Activity
 * on demand. That lambda is registered again whenever the composition's Context changes.
 */
package com.solroro.studio.screens.menu

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.models.domain.UserRole
import com.solroro.studio.screens.expFeed.model.ExpFeedNavParams
import com.solroro.studio.screens.expFeed.model.ExpFeedRequestType
import com.solroro.studio.screens.menu.model.AdvancedSettingsMenu
import com.solroro.studio.screens.menu.model.MainMenu
import com.solroro.studio.screens.menu.model.MenuID
import com.solroro.studio.screens.menu.model.MenuItem
import com.solroro.studio.screens.shareMembership.model.ShareMembershipNavParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.EventsSvc
import com.solroro.studio.services.FreeStandFlowSvc
import com.solroro.studio.services.HapticSvc
import com.solroro.studio.services.IntercomSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.PersonalizationFlowSvc
import com.solroro.studio.services.RateAppSvc
import com.solroro.studio.services.ShareIntentSvc
import com.solroro.studio.services.SubscribeFlowStartReferrer
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The returned uiState is backed by mutableStateOf inside the view model, so every copy assigned
 * by loadMenu recomposes whatever reads it.
 */
@Composable
fun menuUIState(menuID: MenuID): MenuUIState {
    // The factory ignores modelClass and always builds MenuViewModel(menuID), so the unchecked
    // cast holds only when MenuViewModel is requested. The store runs it only the first time for
    // this owner and class; later calls reuse the cached instance even if menuID differs.
    val factory = object : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MenuViewModel(menuID) as T
        }
    }
    val vm: MenuViewModel = viewModel(factory = factory)

    // Compose 환경의 Context 를 타고 올라가 Activity 를 추출해 넘긴다.
    val context = LocalContext.current
    // Keyed on context, so the finder is set after the first composition and set again only when
    // the Context instance changes.
    LaunchedEffect(context) {
        // setFindActivity only stores the lambda; the walk up the wrapper chain runs later, at
        // click time, when openPermissions or openSubscriptions calls it.
        vm.setFindActivity {
            var current: Context? = context
            var activity: Activity? = null
            // The loop stops at the first non-wrapper and returns null if none of the chain is an
            // Activity; e.g. a ContextThemeWrapper around an Activity yields the Activity on the
            // second pass.
            while (current is ContextWrapper) {
                if (current is Activity) {
                    activity = current
                    break
                }
                // Each pass moves one level down the wrapper chain; a plain Context that is not a
                // ContextWrapper ends the loop with activity still null.
                current = current.baseContext
            }
            activity
        }
    }

    return vm.uiState
}

/**
 * Builds the items of one menu from the user's state and runs what each item names.
 */
class MenuViewModel(private val menuID: MenuID) : ViewModel(), KoinComponent, MenuUIState.Listener {
    /**
     * Every service is resolved lazily through Koin on first access, so building the view model
     * touches only those that init and loadMenu actually read.
     */
    internal val authenticationSvc: AuthenticationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val eventsSvc: EventsSvc by inject()
    private val freeStandFlowSvc: FreeStandFlowSvc by inject()
    private val hapticSvc: HapticSvc by inject()
    private val intercomSvc: IntercomSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val personalizationFlowSvc: PersonalizationFlowSvc by inject()
    private val rateAppSvc: RateAppSvc by inject()
    private val shareIntentSvc: ShareIntentSvc by inject()
    private val signInFlowSvc: SignInFlowSvc by inject()
    private val subscribeFlowSvc: SubscribeFlowSvc by inject()

    /**
     * State is only ever replaced with a new copy, never mutated in place, and the private setter
     * keeps every write inside this class.
     */
    var uiState by mutableStateOf(MenuUIState(listener = this))
        private set

    /**
     * Until the composable registers a finder this returns null, so openPermissions and
     * openSubscriptions return without doing anything.
     */
    private var findActivity: () -> Activity? = { null }

    fun setFindActivity(findActivity: () -> Activity?) {
        this.findActivity = findActivity
    }

    init {
        // The menu is built once here; later rebuilds come from the onEnd callbacks of the flows
        // and from the timelapse toggle, all of which call loadMenu again.
        loadMenu()
    }

    fun loadMenu() {
        viewModelScope.launch {
            val user = authenticationSvc.currentUserDomainModel
            val loggedIn = authenticationSvc.isUserLoggedIn()
            // copy keeps every field not named here, such as the slider positions that the Vibrate
            // item reads, so rebuilding the menu does not reset them. An avatar equal to Uri.EMPTY
            // becomes null, and a guest gets the localized guest name with an empty email.
            uiState = uiState.copy(
                menuItems = if (menuID == MenuID.Main) mainMenuItems() else advancedSettingsItems(),
                avatarUrl = user?.avatar?.takeIf { it != Uri.EMPTY },
                username = if (loggedIn) user?.username.orEmpty() else getLocalized("GuestUserName"),
                userEmail = if (loggedIn) user?.email.orEmpty() else "",
                isGuest = !loggedIn,
                userStatus = authenticationSvc.getUserStatus(),
            )
        }
    }

    /**
     * Twenty items are always present (six headers and fourteen actions); Subscribe is added for
     * non-members and EditProfile for logged-in users. A logged-in non-member therefore sees 22
     * items, while a guest with an active membership sees 20.
     */
    private fun mainMenuItems(): List<MenuItem> = buildList {
        val member = authenticationSvc.isMembershipActive()
        add(MainMenu.SubHeaderItem.GetStarted)
        if (!member) add(MainMenu.ActionItem.Subscribe)
        add(MainMenu.ActionItem.ConnectABox)
        // Exactly one of the two event items appears, chosen by whether a current event exists at
        // build time.
        add(if (eventsSvc.getCurrentEvent() != null) MainMenu.ActionItem.BackToEvent else MainMenu.ActionItem.JoinEvent)
        add(MainMenu.SubHeaderItem.Membership)
        addAll(listOf(MainMenu.ActionItem.FreeStand, MainMenu.ActionItem.ShareMembership, MainMenu.ActionItem.Discount))
        add(MainMenu.SubHeaderItem.ExploreMore)
        addAll(listOf(MainMenu.ActionItem.Timelapses, MainMenu.ActionItem.PrintDrawingSurface))
        add(MainMenu.SubHeaderItem.Settings)
        addAll(listOf(MainMenu.ActionItem.SwitchTimeLapse, MainMenu.ActionItem.Permissions))
        if (authenticationSvc.isUserLoggedIn()) add(MainMenu.ActionItem.EditProfile)
        add(MainMenu.ActionItem.AdvancedSettings)
        add(MainMenu.SubHeaderItem.More)
        addAll(listOf(MainMenu.ActionItem.Help, MainMenu.ActionItem.ShareApp))
        add(MainMenu.SubHeaderItem.Terms)
        addAll(listOf(MainMenu.ActionItem.Terms, MainMenu.ActionItem.PrivacyPolicy))
    }

    /**
     * A logged-out user on a dev-mode build gets Account, LogIn, the Admin header with SwitchToDev
     * and PublicDraft, then the Developer header with Vibrate and TestRateUs: 8 items. A logged-in
     * superuser on a release build gets Account, LogOut, DeleteAccount (plus Unsubscribe if a
     * member) and the Admin section.
     */
    private fun advancedSettingsItems(): List<MenuItem> = buildList {
        add(AdvancedSettingsMenu.SubHeaderItem.Account)
        if (authenticationSvc.isUserLoggedIn()) {
            add(AdvancedSettingsMenu.ActionItem.LogOut)
            if (authenticationSvc.isMembershipActive()) add(AdvancedSettingsMenu.ActionItem.Unsubscribe)
            add(AdvancedSettingsMenu.ActionItem.DeleteAccount)
        } else {
            add(AdvancedSettingsMenu.ActionItem.LogIn)
        }
        // A user with null roles compares as false here, so only devMode can open the Admin
        // section for them.
        if (Globals.devMode || authenticationSvc.currentUserDomainModel?.roles?.contains(UserRole.SuperUser) == true) {
            add(AdvancedSettingsMenu.SubHeaderItem.Admin)
            addAll(listOf(AdvancedSettingsMenu.ActionItem.SwitchToDev, AdvancedSettingsMenu.ActionItem.PublicDraft))
        }
        if (Globals.devMode) {
            add(AdvancedSettingsMenu.SubHeaderItem.Developer)
            addAll(listOf(AdvancedSettingsMenu.ActionItem.Vibrate, AdvancedSettingsMenu.ActionItem.TestRateUs))
        }
    }

    override fun onScreenVisible() {
        // Only the main menu logs an open event; the advanced-settings instance of this view model
        // logs nothing here.
        if (menuID == MenuID.Main) analyticsSvc.log(CPXAnalyticsEvent.screen_menu.screen_menu_open())
    }

    override fun onBackPress() {
        navigationSvc.pop()
    }

    override fun onAvatarClick() {
        analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_profile())
        // Both flows get loadMenu as their end callback, so the header and the item list pick up
        // the new profile or login state when the flow finishes.
        if (authenticationSvc.isUserLoggedIn()) personalizationFlowSvc.start(::loadMenu)
        else signInFlowSvc.start(onEnd = ::loadMenu)
    }

    override fun onTestVideoSpeedClick(enabled: Boolean) {
        Globals.testVideoSpeedEnabled = enabled
    }

    /**
     * Items with no branch, such as the sub-headers, fall through to the empty else and do
     * nothing.
     */
    override fun onItemClick(item: MenuItem) {
        when (item) {
            MainMenu.ActionItem.Subscribe -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_subscribe())
                // Reloading on end removes the Subscribe item once the membership becomes active.
                subscribeFlowSvc.start(SubscribeFlowStartReferrer.Menu, onEnd = { loadMenu() })
            }
            MainMenu.ActionItem.ConnectABox ->
                subscribeFlowSvc.start(SubscribeFlowStartReferrer.Menu, onEnd = { loadMenu() }, autoShowRedeemCodeScreen = true)
            MainMenu.ActionItem.FreeStand -> ifMember {
                freeStandFlowSvc.start(canGoBack = true, onEnd = { navigationSvc.pop(ScreenRoute.Menu, false) }, showSkipButton = false)
            }
            MainMenu.ActionItem.ShareMembership -> ifMember {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_share_membership())
                navigationSvc.navigate(ScreenRoute.ShareMembership, ShareMembershipNavParams(subscribeFlowToolbar = false))
            }
            MainMenu.ActionItem.Discount -> ifMember {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_joann_discount())
                navigationSvc.navigate(ScreenRoute.ArtToolsDiscounts)
            }
            MainMenu.ActionItem.Timelapses -> navigationSvc.navigate(ScreenRoute.Timelapses)
            MainMenu.ActionItem.PrintDrawingSurface -> navigationSvc.navigate(ScreenRoute.ExpTools)
            MainMenu.ActionItem.Help -> intercomSvc.startIntercom()
            MainMenu.ActionItem.SwitchTimeLapse -> {
                // The stored flag defaults to true. On a fresh install the first tap reads true,
                // saves false and sets the label to MenuItemEnableTimeLapse, so the label always
                // names the action the next tap performs.
                val enabled = !localDataSvc.getBoolean(LocalDataKey.TimelapseEnabled, true)
                localDataSvc.saveBoolean(LocalDataKey.TimelapseEnabled, enabled)
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_timelapse_state(enabled))
                // The label lives on the shared item object, so it survives the list rebuild that
                // loadMenu does right after.
                MainMenu.ActionItem.SwitchTimeLapse.text.value = (if (enabled) "MenuItemDisableTimeLapse" else "MenuItemEnableTimeLapse").localized
                loadMenu()
            }
            MainMenu.ActionItem.Permissions -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_permissions())
                openPermissions()
            }
            MainMenu.ActionItem.EditProfile -> personalizationFlowSvc.start(::loadMenu)
            MainMenu.ActionItem.AdvancedSettings -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_advanced())
                navigationSvc.navigate(ScreenRoute.Menu, MenuID.AdvancedSettings)
            }
            // With no share link configured, the tap does nothing.
            MainMenu.ActionItem.ShareApp -> appConfigSvc.shareAppLink?.let { shareIntentSvc.shareText(it) }
            MainMenu.ActionItem.Terms -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_terms())
                appConfigSvc.appTermsUrl()?.let { navigationSvc.navigate(ScreenRoute.WebView.createDestination(it)) }
            }
            MainMenu.ActionItem.PrivacyPolicy -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_privacy())
                appConfigSvc.privacyPolicyUrl()?.let { navigationSvc.navigate(ScreenRoute.WebView.createDestination(it)) }
            }
            MainMenu.ActionItem.JoinEvent -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_join_event())
                navigationSvc.navigate(ScreenRoute.JoinEvent)
            }
            // If the current event has been cleared since the menu was built, getCurrentEvent
            // returns null and the tap does nothing.
            MainMenu.ActionItem.BackToEvent -> eventsSvc.getCurrentEvent()?.let { event ->
                navigationSvc.navigate(
                    ScreenRoute.ExpFeed,
                    ExpFeedNavParams(requestType = ExpFeedRequestType.Id, expFeedId = event.feedId, eventId = event.id)
                )
            }
            AdvancedSettingsMenu.ActionItem.LogIn -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_login())
                signInFlowSvc.start(onEnd = ::loadMenu)
            }
            AdvancedSettingsMenu.ActionItem.LogOut -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_logout())
                viewModelScope.launch {
                    // The menu is popped only when logOut returns true; otherwise the user stays
                    // on this screen.
                    if (authenticationSvc.logOut(askAboutItems = true)) navigationSvc.pop(ScreenRoute.Menu, true)
                }
            }
            AdvancedSettingsMenu.ActionItem.Unsubscribe -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_unsubscribe())
                showUnsubscribeMessageBox()
            }
            AdvancedSettingsMenu.ActionItem.DeleteAccount -> {
                analyticsSvc.log(CPXAnalyticsEvent.screen_menu.mnu_delete_account())
                dialogBoxSvc.showRegularDialogBox(
                    "MenuDeleteAccountDialogBoxTitle".localized(),
                    "MenuDeleteAccountDialogBoxDescription".localized(),
                    listOf(
                        DialogBoxButtonModel("DialogBoxCancel".localized, DialogBoxButtonColor.Neutral),
                        DialogBoxButtonModel("MenuDeleteAccountDialogBoxDelete".localized, DialogBoxButtonColor.Positive, action = {
                            analyticsSvc.log(CPXAnalyticsEvent.screen_menu.btn_delete_account())
                            viewModelScope.launch {
                                // Success is judged by the login state afterwards rather than by a
                                // returned result, so if the user is still signed in after the
                                // flow, the menu stays open.
                                deleteAccountFlow()
                                if (!authenticationSvc.isUserLoggedIn()) navigationSvc.pop(ScreenRoute.Menu, true)
                            }
                        })
                    )
                )
            }
            AdvancedSettingsMenu.ActionItem.SwitchToDev -> viewModelScope.launch {
                // The environment is flipped first and then read back. Going from prod to dev sets
                // the label to MenuItemAdvancedSettingsSwitchToProd, which names the next switch.
                appConfigSvc.setIsDevEnvironment(!appConfigSvc.isDevEnvironment)
                AdvancedSettingsMenu.ActionItem.SwitchToDev.text.value = (if (appConfigSvc.isDevEnvironment) "MenuItemAdvancedSettingsSwitchToProd" else "MenuItemAdvancedSettingsSwitchToDev").localized
            }
            AdvancedSettingsMenu.ActionItem.PublicDraft -> {
                // The stored flag defaults to false, so the first tap turns drafts on and the
                // label then offers the switch back to public experiences.
                val showDraft = !localDataSvc.getBoolean(LocalDataKey.ShowDraftExp, false)
                localDataSvc.saveBoolean(LocalDataKey.ShowDraftExp, showDraft)
                AdvancedSettingsMenu.ActionItem.PublicDraft.text.value =
                    (if (showDraft) "MenuItemAdvancedSettingsSwitchToPublicExp" else "MenuItemAdvancedSettingsSwitchToDraftExp").localized
            }
            AdvancedSettingsMenu.ActionItem.Vibrate ->
                hapticSvc.vibrate(uiState.durationSliderPosition.toLong(), uiState.amplitudeSliderPosition.toInt())
            AdvancedSettingsMenu.ActionItem.TestRateUs -> rateAppSvc.showTestFlow()
            else -> {}
        }
    }

    /**
     * The membership perks open only for members; others get the subscribe offer first.
     */
    private fun ifMember(action: () -> Unit) {
        // Membership is checked at click time, not when the menu was built, so an item built for a
        // member still routes to the subscribe flow if the membership has since ended.
        if (authenticationSvc.isMembershipActive()) action()
        else subscribeFlowSvc.start(SubscribeFlowStartReferrer.Menu, onEnd = { loadMenu() })
    }

    fun openPermissions() {
        // When no Activity can be found, the settings screen is simply not opened.
        val activity = findActivity() ?: return
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    fun openSubscriptions() {
        val activity = findActivity() ?: return
        // The analytics event is logged only after an Activity was found, so it is never logged
        // for a click that opens nothing.
        analyticsSvc.log(CPXAnalyticsEvent.screen_menu.btn_unsubscribe())
        activity.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=${activity.packageName}"))
        )
    }

    fun showDeleteAccountError() {
        dialogBoxSvc.showUnknownError()
    }

    fun showUnsubscribeMessageBox() {
        // The dialog's only button calls openSubscriptions, which logs btn_unsubscribe and opens
        // the store page.
        dialogBoxSvc.showRegularDialogBox(
            "MenuUnsubscribeDialogBoxTitle".localized(),
            "MenuUnsubscribeDialogBoxDescription".localized(),
            listOf(DialogBoxButtonModel("MenuItemAdvancedSettingsUnsubscribe".localized, DialogBoxButtonColor.Positive, action = ::openSubscriptions))
        )
    }
}
