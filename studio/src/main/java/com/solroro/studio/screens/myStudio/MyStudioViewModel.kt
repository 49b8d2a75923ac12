/*
 * Drives the my-studio screen by loading one experience and starting a creation project from an
 * image the user picks. On construction it reads the experience id from app config and loads that
 * experience in a coroutine, reporting progress through the Compose-observed uiState. The artwork
 * selector state must be handed in through initWithArtworkSelectorUiState; until then the derived
 * bottom-bar and start-button values treat every overlay as hidden and no image as selected.
 * Starting a project and loading the experience both show a dialog on failure, and each dialog's
 * retry reruns the step that failed.
 */
package com.solroro.studio.screens.myStudio

import android.net.Uri
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.solroro.studio.components.BaseViewModel
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorState
import com.solroro.studio.components.artworkSelectorView.CropScreenSource
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.screens.creation.model.PreSelectedImageParams
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.ExperienceDataSvc
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.services.ProjectSvc
import com.solroro.studio.services.ShareMembershipPopupSvc
import com.solroro.studio.services.TimelapseDialogBoxSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.utils.localized
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MyStudioViewModel : BaseViewModel(), KoinComponent, MyStudioState.Listener {
    /**
     * Stays null until getExperience succeeds; openCreationScreen dereferences it with !! inside
     * its coroutine.
     */
    var experience: ExperienceDomainModel? = null

    private val navigationSvc: NavigationSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val experienceDataSvc: ExperienceDataSvc by inject()
    private val projectSvc: ProjectSvc by inject()
    private val bottomBarSvc: BottomBarSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val shareMembershipPopupSvc: ShareMembershipPopupSvc by inject()
    val timelapseDialogBoxSvc: TimelapseDialogBoxSvc by inject()

    /**
     * The state object gets this view model as its listener, and replacing or mutating it triggers
     * recomposition.
     */
    var uiState by mutableStateOf(MyStudioState(this))
    /**
     * Null until initWithArtworkSelectorUiState is called, and the derived values below read null
     * as false.
     */
    private var artworkSelectorUIState by mutableStateOf<ArtworkSelectorState?>(null)

    /**
     * The bar is hidden while any overlay shows: the image preview, cropper, photo editor, text
     * editor or timelapse dialog. For example, a visible cropper makes the OR true, so the result
     * is false; with a null selector state and the dialog hidden, the result is true.
     */
    val getBottomBarVisibleState: State<Boolean> = derivedStateOf {
        !(artworkSelectorUIState?.artworkImagePreviewVisibility ?: false ||
        artworkSelectorUIState?.imageCropperVisibility ?: false ||
        artworkSelectorUIState?.photoEditorVisibility ?: false ||
        artworkSelectorUIState?.textEditorVisibility ?: false || timelapseDialogBoxSvc.uiState.visible.value)
    }

    /**
     * The start button appears only after an artwork image has been selected.
     */
    val showStartButton: Boolean by derivedStateOf {
        artworkSelectorUIState?.selectedArtworkImage != null
    }

    private var experienceId: ExperienceId? = null

    init {
        val myStudioExperience = appConfigSvc.myStudioExperience
        if (myStudioExperience != null) {
            experienceId = myStudioExperience
        }

        // The property is copied to a local val so that the null check can smart-cast it.
        val expId = experienceId
        if (expId == null) {
            // Without an id the experience is never loaded, and only the unknown-error dialog is
            // shown.
            FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. MyStudioViewModel experienceId is null"))
            dialogBoxSvc.showUnknownError()
        } else {
            getExperience(expId)
        }
    }

    fun initWithArtworkSelectorUiState(artworkSelectorState: ArtworkSelectorState) {
        artworkSelectorUIState = artworkSelectorState
    }

    fun openCreationScreen() {
        shareMembershipPopupSvc.myStudioStated = true

        // Missing values become empty strings so that the analytics event can still be sent.
        val expID = experience?.id?.rawValue ?: ""
        val sessionID = experience?.sessions?.firstOrNull()?.id?.rawValue ?: ""
        val expName = experience?.name ?: ""
        analyticsSvc.log(CPXAnalyticsEvent.screen_my_studio.btn_start_exp_my_studio(expID, sessionID, expName))
        // The analytics event and the myStudioStated flag are set before this check, so they
        // happen even when no image is selected and the method returns here.
        val image = artworkSelectorUIState?.selectedArtworkImage?.artworkImage ?: return

        uiState.showLoading = true

        // The preview is hidden and loading is cleared once startCreation returns, whether or not
        // onError was invoked.
        viewModelScope.launch {
            val params = PreSelectedImageParams(
                id = image.id,
                type = image.type,
            )
            val navParams = CreationNavParams(
                experience = experience!!,
                noInstructorMode = true,
                preSelectedImage = params,
            )
            projectSvc.startCreation(
                experience = experience!!,
                eventId = null,
                navParams = navParams,
                onError = ::handleProjectStartError,
            )

            artworkSelectorUIState?.artworkImagePreviewVisibility = false
            uiState.showLoading = false
        }
    }

    /**
     * Retrying calls openCreationScreen again, which logs the start event a second time.
     */
    private fun handleProjectStartError(error: String) {
        showRetryableErrorDialogBox {
            openCreationScreen()
        }
    }

    private fun getExperience(id: ExperienceId) {
        viewModelScope.launch {
            try {
                experience = experienceDataSvc.getExperience(id)
                // After each load, any artwork types that came from the service are replaced with
                // Photo alone.
                experience?.artworkType = listOf(ExperienceDomainModel.ArtworkTypeDomainModel.Photo)
                uiState.experienceLoaded = true
                uiState.showLoading = false
            } catch (e: Exception) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                // The loading flags are left unchanged on failure, and the dialog offers a retry
                // or a way out.
                showRetryableError()
            }
        }
    }

    /**
     * Acts only when both the URI and the selector state are present. If adding personal photos is
     * locked, the subscription prompt is shown instead of the cropper.
     */
    fun checkPredefinedImageUri(predefinedImageUri: Uri?) {
        predefinedImageUri?.let { uri ->
            artworkSelectorUIState?.let { state ->
                Log.v("sharing_tag", "predefineduri: $uri")
                if (state.isPersonalPhotoLocked) {
                    state.listener.subscriptionRequiredForAddingPhoto()
                    return@let
                }

                state.listener.showImageCropper(uri, source = CropScreenSource.Share)
            }
        }
    }

    /**
     * This dialog is shown only when a load fails, and a load runs only after init found an id, so
     * the Retry action's !! on experienceId has a value there.
     */
    private fun showRetryableError() {
        dialogBoxSvc.showRegularDialogBox(
            title = "DialogBoxGenericErrorTitle".localized(),
            body = "RetryableErrorDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(
                    text = "DialogBoxCancel".localized,
                    color = DialogBoxButtonColor.Neutral,
                    action = {
                        bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Home)
                    },
                ),
                DialogBoxButtonModel(
                    text = "DialogBoxRetry".localized,
                    color = DialogBoxButtonColor.Positive,
                    action = {
                        getExperience(experienceId!!)
                    },
                ),
            ),
        )
    }

    /**
     * Back goes to Home.
     */
    override fun onBackPress() {
        bottomBarSvc.navigateToTab(BottomBarSvc.BottomBarTab.Home)
    }
}
