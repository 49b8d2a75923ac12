/*
 * Shows one full-screen content per bottom-bar tab and cross-fades between them whenever the UI
 * state's active tab changes. The state object comes from getHomeScreenUIState for the given id.
 * It supplies the tab and the inputs each tab needs: a feed id for Home, a tag for Browse and an
 * image URI state for MyStudio.
 */
package com.solroro.studio.screens.homeScreen

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.screens.browse.BrowseScreen
import com.solroro.studio.screens.homeCategoriesFeed.HomeCategoriesFeedScreen
import com.solroro.studio.screens.homeFeed.HomeFeedScreen
import com.solroro.studio.screens.homeScreen.model.HomeScreenNavParams
import com.solroro.studio.screens.myStudio.MyStudioScreen
import com.solroro.studio.screens.spaceScreen.SpaceScreen
import com.solroro.studio.services.BottomBarSvc

@Composable
fun HomeScreen(paramsId: HomeScreenNavParams.Id) {
    val vm = getHomeScreenUIState(paramsId)

    // Keyed on activeTab, so each new tab value fades the new content in while the old one fades
    // out.
    AnimatedContent(
        targetState = vm.activeTab,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = ""
    ) { activeTab ->
        when (activeTab) {
            BottomBarSvc.BottomBarTab.Home -> HomeFeedScreen(vm.feedToNavigate)
            BottomBarSvc.BottomBarTab.Categories -> HomeCategoriesFeedScreen()
            // Reading .value inside the content lambda subscribes it to the derived tag, so a new
            // tag recomposes Browse with it.
            BottomBarSvc.BottomBarTab.Browse -> BrowseScreen(vm.browsePredefinedTag.value)
            BottomBarSvc.BottomBarTab.MyStudio -> MyStudioScreen(vm.myStudioPredefinedImageUri)
            BottomBarSvc.BottomBarTab.Spaces -> SpaceScreen(
                SpaceNavParams(
                    null,
                    null,
                    ExperienceDomainModel.SpacePostAccessLevel.User,
                    SpaceScreenHost.Home,
                )
            )

            // None leaves the area empty.
            BottomBarSvc.BottomBarTab.None -> {}
        }
    }

}
