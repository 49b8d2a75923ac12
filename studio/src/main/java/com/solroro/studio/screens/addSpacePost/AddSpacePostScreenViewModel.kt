/*
 * The view model loads its navigation params from the cache by id, seeds the UI state with the
 * space id and video URI, and serves as that state's listener. Cancelling pops the screen. Success
 * logs an analytics event and shows a dialog, and only when the dialog hides does it rewind the
 * back stack and open the space.
 */
package com.solroro.studio.screens.addSpacePost

import androidx.lifecycle.ViewModel
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.space.addCaption.AddCaptionViewContentType
import com.solroro.studio.components.space.model.SpaceNavParams
import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.id.SpaceId
import com.solroro.studio.screens.addSpacePost.model.AddSpacePostNavParams
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.utils.localized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

class AddSpacePostScreenViewModel(paramsId: AddSpacePostNavParams.Id) : ViewModel(), KoinComponent,
    AddSpacePostScreenUIState.Listener {
    // region injected
    val cacheSvc by inject<CacheSvc>()
    val navigationSvc by inject<NavigationSvc>()
    val dialogBoxSvc by inject<DialogBoxSvc>()
    val analyticsSvc by inject<AnalyticsSvc>()
    // endregion

    // region params
    val params = cacheSvc.getData(paramsId, AddSpacePostNavParams::class.java)
    // endregion

    val uiState = AddSpacePostScreenUIState(listener = this).apply {
        // The raw id is wrapped in SpaceId only when present, so a null raw id leaves spaceId null
        // and the screen shows nothing.
        spaceId = params?.spaceId?.let(::SpaceId)
        videoUri = params?.videoUri
    }

    override fun onAddCaptionCancel() {
        navigationSvc.pop()
    }

    override fun onAddCaptionSuccess(
        newPost: SpacePostDomainModel,
        type: AddCaptionViewContentType
    ) {
        analyticsSvc.log(
            event = CPXAnalyticsEvent.screen_spaces.space_post_added(
                host = "Timelapse",
                exp_id = params?.experienceId ?: "",
                media_type = type.value
            )
        )

        // Navigation waits for the dialog's onHide callback, so the user stays here until the
        // dialog is dismissed. Then the stack is popped to the timelapse preview route before the
        // space screen is pushed for the new post's space and experience.
        dialogBoxSvc.showRegularDialogBox(
            title = "TimelapsePostSuccessDialogBoxTitle".localized(),
            body = "TimelapsePostSuccessDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxGotIt".localized,
                    color = DialogBoxButtonColor.Positive
                )
            ),
            onHide = {
                navigationSvc.pop(ScreenRoute.TimelapsePreviewScreen, true)
                navigationSvc.navigate(
                    ScreenRoute.SpaceScreen,
                    SpaceNavParams(
                        spaceId = newPost.spaceId.rawValue,
                        expId = newPost.experienceId?.rawValue,
                        spacePostAccessLevel = ExperienceDomainModel.SpacePostAccessLevel.User,
                        host = SpaceScreenHost.Timelapse
                    )
                )
            }
        )
    }
}

@Composable
fun getAddSpacePostScreenUIState(paramsId: AddSpacePostNavParams.Id): AddSpacePostScreenUIState {
    // viewModel() returns the instance already stored for this owner if one exists, so the
    // factory, and with it paramsId, is used only on first creation.
    val viewModel: AddSpacePostScreenViewModel = viewModel(
        factory = object : ViewModelProvider.NewInstanceFactory() {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return AddSpacePostScreenViewModel(paramsId) as T
            }
        },
    )

    return viewModel.uiState
}
