/*
 * Loads a discount feed once when the view model is created. It keeps only banner items shown as
 * full-card images that have a non-empty banner link, and publishes them through a state object
 * the screen reads. Card clicks come back through that state's listener and open the chosen item's
 * link in the web view screen. Property initializers run before the init block, so uiState already
 * exists when loading starts.
 */
package com.solroro.studio.screens.artToolsDiscounts

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.CatFeedItemDomainModel
import com.solroro.studio.models.domain.UIElementType
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.CatFeedDataSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * イラスト用品ディスカウントViewModelクラス
 */
class ArtToolsDiscountsViewModel: ViewModel(), KoinComponent, ArtToolsDiscountsState.Listener {

    // [DI]画面間遷移サービス
    val navigationSvc: NavigationSvc by inject()
    // [DI]フィードデータサービス
    val catFeedDataSvc: CatFeedDataSvc by inject()
    // [DI]ダイアログボックスサービス
    val dialogBoxSvc: DialogBoxSvc by inject()
    // [DI]App情報設定値サービス
    val appConfigSvc: AppConfigSvc by inject()

    // [公開プロパティ]State
    val uiState: ArtToolsDiscountsState = ArtToolsDiscountsState(this)


    /**
     * 初期化処理
     */
    init {
        // ディスカウント一覧を取得
        getDiscountsList()
    }


    /**
     * イラスト用品ディスカウント一覧のデータを取得
     */
    private fun getDiscountsList() {
        // ディスカウントフィードIDを取得
        val knowledgeId = appConfigSvc.discountsFeedId

        // 取得失敗の場合、エラー画面表示
        if (knowledgeId == null) {
            // Without a feed ID there is nothing to load, so the error screen is shown and the
            // loading flag is never set.
            uiState.showErrorScreen = true
            return
        }

        // The loading flag is set before the coroutine starts and is cleared at the end of that
        // same coroutine.
        uiState.showLoading = true

        // This runs in viewModelScope, so the work stops when the view model is cleared.
        viewModelScope.launch {
            // データを取得
            val feed = catFeedDataSvc.getFeed(knowledgeId, 0)
            val feedItems = feed.feedItems

            // バナーアイテムのみフィルター
            val filteredItems = feedItems.filter {
                // All three conditions must hold. For example, a Banner item with an empty
                // bannerUrl is dropped, so each item that gets mapped has a bannerUrl to parse.
                it.type == CatFeedItemDomainModel.ItemType.Banner &&
                it.uiElement.type == UIElementType.FullCardImage &&
                !it.bannerUrl.isNullOrEmpty()
            }

            // UIアイテムに変換
            val uiItems = filteredItems.map { item ->
                ArtToolsDiscountModel(
                    item.uiElement.url,
                    item.bannerUrl?.let { Uri.parse(it) },
                    item.uiElement.aspectRatio
                )
            }

            // UI用リストを更新
            uiState.discountsList.addAll(uiItems)

            // データがない場合、エラー画面表示
            if (uiState.discountsList.isEmpty()) {
                // This check runs after the new items are appended, so the error screen appears
                // only when the whole list is still empty.
                uiState.showErrorScreen = true
            }

            // Loading is cleared only after the list and the error flag have been updated.
            uiState.showLoading = false
        }
    }


    /**
     * カードがクリックされた場合の処理
     */
    override fun onCardClick(position: Int) {
        // 選択カードの情報を取得
        uiState.discountsList.getOrNull(position)?.let { data ->
            data.navigateUri?.let { uri ->
                // WebView画面に遷移
                navigationSvc.navigate(
                    ScreenRoute.WebView.createDestination(uri)
                )
            }
        }
    }
}

/**
 * viewModel() returns the instance held by the current owner, so repeated calls share one view
 * model and the feed loads only once.
 */
@Composable
fun getArtToolsDiscountsUIState(): ArtToolsDiscountsState = viewModel<ArtToolsDiscountsViewModel>().uiState
