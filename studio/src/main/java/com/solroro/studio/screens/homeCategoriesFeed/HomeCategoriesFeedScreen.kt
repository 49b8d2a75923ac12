/*
 * Shows the categories feed under an overlaid toolbar. The feed takes its nav params and scroll
 * state from the view model and reports its title back, and the toolbar reads that title. A
 * background behind the toolbar takes its alpha from the view model's scroll-derived value.
 */
package com.solroro.studio.screens.homeCategoriesFeed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.components.toolbar.toolbarHeight
import com.solroro.studio.screens.catFeed.CatFeedScreen
import com.solroro.studio.screens.catFeed.components.CatFeedToolBar
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.UI

@Composable
fun HomeCategoriesFeedScreen() {
    val viewModel = viewModel<HomeCategoriesFeedViewModel>()
    Box(modifier = Modifier) {
        CatFeedScreen(null,
                      navParams = viewModel.catFeedNavParams,
                      listState = viewModel.listState,
                      onTitleUpdated = { viewModel.toolbarTitle = it })
        // Drawn after the feed, so it covers the feed's top; at alpha 0 the feed shows through.
        Box(modifier = Modifier
            .alpha(viewModel.toolbarBackgroundAlpha.value)
            .fillMaxWidth()
            .height(UI.statusBarHeight + toolbarHeight)
            .background(AppColor.backgroundMain))
        Column(modifier = Modifier,
               verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.Start) {
            // Pushes the toolbar below the status bar, matching the background height above.
            UI.Spacer(UI.statusBarHeight)
            CatFeedToolBar(title = viewModel.toolbarTitle)
        }
    }
}
