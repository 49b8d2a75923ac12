/*
 * Builds and holds the toolbar state for the cat feed screen as a Compose-observable
 * ToolbarConfig. The start side shows menu, bookmarks, timelapse and history buttons only when
 * showAllIcons is true, and the end side always shows help followed by the profile avatar. Taps
 * lead to navigation, sign-in, personalization or a login dialog, using services resolved lazily
 * through Koin. An optional controller receives a callback at construction, so a newly added
 * bookmark re-reads the new-bookmark flag. After personalization, updateUserAvatar rewrites the
 * avatar URL and assigns a new config.
 */
package com.solroro.studio.screens.catFeed.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel

import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.UserDomainModel
import com.solroro.studio.screens.homeScreen.model.HomeScreenNavParams
import com.solroro.studio.screens.menu.model.MenuID
import com.solroro.studio.services.BookmarksDataSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.PersonalizationFlowSvc
import com.solroro.studio.services.TimelapseSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.services.auth.SignInFlowSvc
import com.solroro.studio.utils.localized

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * toolbarTitle seeds the first config and is reused by updateUserAvatar. When controller is null,
 * nothing refreshes the bookmark dot after construction.
 */
class CatFeedToolBarViewModel(
    private val toolbarTitle: ToolbarConfig.Title?,
    val controller: CatFeedToolBarController?,
    val showAllIcons: Boolean
    ) : ViewModel(), KoinComponent {

    /**
     * Each service is resolved on first access. authenticationSvc and bookmarksDataSvc are first
     * reached during construction, through currentUser and the init block.
     */
    private val analyticsSvc: AnalyticsSvc by inject<AnalyticsSvc>()
    private val authenticationSvc: AuthenticationSvc by inject<AuthenticationSvc>()
    private val personalizationFlowSvc: PersonalizationFlowSvc by inject<PersonalizationFlowSvc>()
    private val signInFlowSvc: SignInFlowSvc by inject<SignInFlowSvc>()
    private val navigationSvc: NavigationSvc by inject<NavigationSvc>()
    private val dialogBoxSvc: DialogBoxSvc by inject<DialogBoxSvc>()
    private val timelapseSvc: TimelapseSvc by inject<TimelapseSvc>()
    private val bookmarksDataSvc: BookmarksDataSvc by inject<BookmarksDataSvc>()
    private val cacheSvc: CacheSvc by inject<CacheSvc>()
    /**
     * Snapshot of the signed-in user taken at construction and refreshed only by updateUserAvatar.
     * A null user leaves the avatar on its placeholder image.
     */
    private var currentUser : UserDomainModel? = authenticationSvc.getCurrentUserDomainModel()
    /**
     * Held in Compose state so the bookmark icon's composable content recomposes when
     * checkBookMarksCount changes it.
     */
    private var showNewBookmarkIndicator by mutableStateOf(false)

    /**
     * Runs before the button properties below are initialised, because properties initialise in
     * declaration order. It only touches the indicator declared above and the injected bookmarks
     * service.
     */
    init {
        controller?.also {
            // Overwrites whatever callback the controller held before, so each later bookmark
            // addition re-checks the flag here.
            it.bookmarkAdded = { onBookMarkAdded() }
        }
        checkBookMarksCount()
    }

    /**
     * The RemoteImage content object is mutated in place by updateUserAvatar, which casts it back
     * to RemoteImage. Changing this content type would make that cast throw.
     */
    private val toolbarProfileButton = ToolbarItemConfig.TransitionButton(
        content = ToolbarItemConfig.Content.RemoteImage(imageUrl = currentUser?.avatar, placeholderResourceId = R.drawable.tb_user_placeholder, modifier = Modifier.size(30.dp)),
        shape = CircleShape,
        action = ::onProfileIconClick,
        modifier = Modifier.padding(end = 7.dp)
    )

    private val menuButton = ToolbarItemConfig.NoRippleButton(
        content = ToolbarItemConfig.Content.DrawableResource(R.drawable.tb_menu),
        action = ::onMenuTap,
    )

    private val historyButton = ToolbarItemConfig.NoRippleButton(
        content = ToolbarItemConfig.Content.DrawableResource(R.drawable.tb_history),
        action = ::onHistoryTap,
    )

    /**
     * Draws the bookmarks icon at 44dp and overlays a dot at its bottom-right corner while
     * showNewBookmarkIndicator is true.
     */
    private val bookmarksButton = ToolbarItemConfig.NoRippleButton(
        content = ToolbarItemConfig.Content.View {
            Box(modifier = Modifier.size(44.dp)) {
                Image(
                    painter = painterResource(R.drawable.tb_bookmarks),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                )
                if (showNewBookmarkIndicator)  {
                    Image(
                        painter = painterResource(R.drawable.tb_icon_dot),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(end = 11.dp, bottom = 8.dp)
                            .align(Alignment.BottomEnd)
                    )
                }
            }
        },
        action = ::onBookmarksTap,
    )

    private val timelapseButton = ToolbarItemConfig.NoRippleButton(
        content = ToolbarItemConfig.Content.View {
            Box(modifier = Modifier.size(44.dp)) {
                Image(painterResource(R.drawable.tb_timelapse), contentDescription = null, modifier = Modifier.fillMaxSize())
                // Asks the service each time this content composes, and shows the dot while it
                // returns true.
                if (timelapseSvc.getShowNewTimelapseDotOnHomePage()) {
                    Image(
                        painter = painterResource(R.drawable.tb_icon_dot),
                        contentDescription = null,
                        modifier = Modifier.padding(end = 8.dp, bottom = 6.dp).align(Alignment.BottomEnd)
                    )
                }
            }
        },
        action = ::onTimelapseTap
    )

    /**
     * Must stay declared after the buttons. Its initializer calls the item getters, which read
     * those button properties, so moving it earlier would put uninitialised nulls into the lists.
     */
    var toolbarConfig by mutableStateOf(
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            title = toolbarTitle,
            startItems = toolbarStartItems,
            endItems = toolbarEndItems
        )
    )

    /**
     * A getter, so each read builds a new list. Help always precedes the profile button.
     */
    private val toolbarEndItems: List<ToolbarItemConfig>
        get() = listOf(ToolbarItemConfig.help, toolbarProfileButton)

    private val toolbarStartItems: List<ToolbarItemConfig>
        get() = if(showAllIcons)  {
            listOf(
                menuButton,
                bookmarksButton,
                timelapseButton,
                historyButton
            )
        } else {
            listOf()
        }

    private fun onBookMarkAdded() {
        checkBookMarksCount()
    }

    /**
     * Copies hasNewBookmark into the indicator: true shows the dot and false hides it. It is
     * called at construction and on each controller bookmark callback.
     */
    private fun checkBookMarksCount () {
        if (bookmarksDataSvc.hasNewBookmark()) {
            showNewBookmarkIndicator = true
        } else {
            showNewBookmarkIndicator = false
        }
    }

    internal fun onProfileIconClick() {
        // The analytics event is logged on every tap, whether or not the user is signed in.
        analyticsSvc.log(CPXAnalyticsEvent.component_topbar.btn_topbar_profile())

        if (authenticationSvc.isUserLoggedIn()) {
            // For a signed-in user, updateUserAvatar is passed as the end action, so the avatar is
            // reloaded once personalization finishes.
            personalizationFlowSvc.start(this::updateUserAvatar)
        } else {
            signInFlowSvc.start {
                // After a fresh sign-in, personalization runs next. When it ends, the cache is
                // cleared before the home screen replaces the current one, so the home screen is
                // created after the clear.
                personalizationFlowSvc.start(endAction = {
                    cacheSvc.clearCache()
                    navigationSvc.replace(ScreenRoute.HomeScreen, HomeScreenNavParams())
                })
            }
        }
    }

    internal fun onBookmarksTap() {
        // Signed-out users see the login dialog instead. The early return prevents navigation to
        // bookmarks.
        if (!authenticationSvc.isUserLoggedIn()) {
            showUnAuthenticatedBookmarkDialogBox()
            return
        }
        navigationSvc.navigate(ScreenRoute.Bookmarks)
    }

    /**
     * Cancel carries no action. The positive button starts sign-in with an empty end action, so
     * after signing in the user stays on this screen rather than being taken to bookmarks.
     */
    private fun showUnAuthenticatedBookmarkDialogBox() {
        dialogBoxSvc.showRegularDialogBox(
            "BookmarksLoginDialogBoxTitle".localized(),
            "BookmarksLoginDialogBoxDescription".localized(),
            listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxCancel".localized,
                    color = DialogBoxButtonColor.Neutral
                ),
                DialogBoxButtonModel(
                    text = "BookmarksLoginDialogBoxPositiveAction".localized,
                    color = DialogBoxButtonColor.Positive,
                    action = {
                        signInFlowSvc.start(onEnd = {})
                    }
                )

            )
        )
    }

    internal fun onMenuTap() {
        // Opens the menu at its main entry with a left-to-right horizontal slide.
        navigationSvc.navigate(destination = ScreenRoute.Menu.createDestination(MenuID.Main), transition = NavigationTransition.SlideHorizontallyLTR)
    }

    internal fun onHistoryTap() {
        navigationSvc.navigate(ScreenRoute.History)
    }

    internal fun onTimelapseTap() {
        navigationSvc.navigate(ScreenRoute.Timelapses)
    }

    internal fun updateUserAvatar() {
        // Re-reads the user after personalization. A null user or avatar sets a null URL on the
        // image content.
        currentUser = authenticationSvc.getCurrentUserDomainModel()
        (toolbarProfileButton.content as ToolbarItemConfig.Content.RemoteImage)
            .imageUrl = currentUser?.avatar
        // Rebuilds the config from the constructor title and the current item lists, and assigns
        // it to the observed state.
        toolbarConfig = ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            title = toolbarTitle,
            startItems = toolbarStartItems,
            endItems = toolbarEndItems
        )
    }

    /**
     * Keeps the style and items and replaces only the title. A null title is passed through
     * unchanged.
     */
    fun updateToolbarTitle(title: ToolbarConfig.Title?) {
        toolbarConfig = ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            title = title,
            startItems = toolbarStartItems,
            endItems = toolbarEndItems
        )
    }
}
