/*
 * Builds the My Studio tab: a base screen with loading and bottom-bar handling that, once an
 * experience is loaded, shows an artwork selector with preview, crop, photo editor and text editor
 * panels stacked over it. MyStudioViewModel holds screen-level state (loading, bottom bar, start
 * button, back handling, dialog), while ArtworkSelectorViewModel holds selection and panel
 * visibility. The studio view model receives the selector's uiState once the content first
 * composes, and receives the caller's predefined image URI each time it changes. Panels show and
 * hide from selector flags, and their callbacks go back to the selector view model.
 */
package com.solroro.studio.screens.myStudio

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.BottomActionButtonConfiguration
import com.solroro.studio.components.AnimatedBottomActionButton
import com.solroro.studio.components.bottomBar.BottomBarView
import com.solroro.studio.components.DialogBoxView
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorMode
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorView
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModel
import com.solroro.studio.components.artworkSelectorView.ArtworkSelectorViewModelFactory
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.components.textEditor.TextEditor
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.components.toolbar.ToolbarView
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.screens.artworkImagePreview.ArtworkImagePreview
import com.solroro.studio.screens.crop.CropScreen
import com.solroro.studio.screens.photoEditor.PhotoEditorScreen
import com.solroro.studio.services.BottomBarSvc
import com.solroro.studio.services.PhotoImagesDataSvc
import com.solroro.studio.theme.LocalTypography
import com.solroro.studio.ui.AppColor
import com.solroro.studio.utils.getLocalized

/**
 * The URI arrives as a State and is only read inside MyStudioScreenContent's effect, so a change
 * in it does not recompose this whole function.
 */
@Composable
fun MyStudioScreen(predefinedImageUri: State<Uri?>) {
    // A new factory object is built on every recomposition, but viewModel() calls create only when
    // the owner's store holds no MyStudioViewModel yet, so the same instance survives
    // recomposition and configuration changes.
    val factory = object : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked because create is generic; it returns MyStudioViewModel
            // whatever modelClass asks for, which fits only because this factory is passed solely
            // where that type is requested.
            return MyStudioViewModel() as T
        }
    }
    val viewModel: MyStudioViewModel = viewModel(factory = factory)
    val uiState = viewModel.uiState

    BaseScreen(
        null,
        AppColor.backgroundMain,
        isLoading = uiState.showLoading,
        showBottomBar = viewModel.getBottomBarVisibleState.value,
        bottomBarSelectedTab = BottomBarSvc.BottomBarTab.MyStudio,
    ) {
        // The !! below relies on experience still being non-null when it is read again right after
        // this check.
        if (uiState.experienceLoaded && viewModel.experience != null) {
            MyStudioScreenContent(
                myStudioViewModel = viewModel,
                experience = viewModel.experience!!,
                predefinedImageUri = predefinedImageUri,
            )
        }

        // While the flag is false the handler is disabled, and back presses fall through to other
        // handlers or the system.
        BackHandler(uiState.backHandlerEnabled.value) {
            uiState.listener.onBackPress()
        }
    }
    // Composed after BaseScreen at the top level, so the dialog does not depend on the experience
    // having loaded.
    DialogBoxView(viewModel.timelapseDialogBoxSvc.uiState)
}

@Composable
fun MyStudioScreenContent(
    myStudioViewModel: MyStudioViewModel,
    experience: ExperienceDomainModel,
    predefinedImageUri: State<Uri?>,
) {
    // viewModel() uses this factory only when the selector view model is first created, so a
    // later, different experience does not rebuild it with new arguments.
    val artworkSelectorViewModel = viewModel<ArtworkSelectorViewModel>(
        factory = ArtworkSelectorViewModelFactory(
            experience = experience,
            additionalContentBottomPadding = 114.dp,
            mode = ArtworkSelectorMode.MyStudio,
        )
    )
    // remember keeps the first uiState reference, which relies on the selector view model keeping
    // one uiState object for its lifetime.
    val uiState = remember { artworkSelectorViewModel.uiState }
    // Keyed on Unit, this runs once each time this content enters composition, and again if it
    // leaves and returns when the loaded check above flips.
    LaunchedEffect(Unit) {
        myStudioViewModel.initWithArtworkSelectorUiState(uiState)
    }
    // Restarts whenever the URI value changes; it also runs on first composition, when the value
    // may be null.
    LaunchedEffect(predefinedImageUri.value) {
        myStudioViewModel.checkPredefinedImageUri(predefinedImageUri.value)
    }
    // Remembered, so the localized title is read only once while this content stays composed.
    val toolbarConfig = remember {
        ToolbarConfig(
            style = ToolbarConfig.Style.Light,
            title = ToolbarConfig.Title.Text(getLocalized("MyStudioTitle")),
            endItem = ToolbarItemConfig.help,
        )
    }

    // Box draws later children on top, so the editors cover the crop screen, preview, start
    // button, bottom bar, toolbar and selector in that order.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        ArtworkSelectorView(artworkSelectorViewModel)

        ToolbarView(
            config = toolbarConfig,
            modifier = Modifier.systemBarsPadding(),
        )

        // slideInVertically { it } offsets by the bar's full height, so it slides in from the
        // bottom edge and back out the same way.
        AnimatedVisibility(
            modifier = Modifier.align(Alignment.BottomCenter),
            visible = myStudioViewModel.uiState.showBottomBar.value,
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
        ) {
            BottomBarView()
        }

        // The 48.dp padding is applied before the navigation bar inset, so the button sits 48.dp
        // above the inset.
        AnimatedBottomActionButton(
            visible = myStudioViewModel.showStartButton,
            onClick = myStudioViewModel::openCreationScreen,
            configuration = BottomActionButtonConfiguration(
                title = getLocalized("ExpPageStartButtonTitle"),
                background = AppColor.foreground1,
                foreground = AppColor.accent4,
                waitAnimationFinishBeforeAction = true,
                textStyle = LocalTypography.current.openSansSemiBold_15_height_20.composeStyle,
            ),
            modifier = Modifier
                .padding(bottom = 48.dp)
                .navigationBarsPadding()
                .width(134.dp)
                .align(Alignment.BottomCenter),
        )

        // During the exit animation the content still composes, so the let below renders nothing
        // once the selected image has been cleared.
        AnimatedVisibility(
            visible = uiState.artworkImagePreviewVisibility && uiState.selectedArtworkImage != null,
            enter = NavigationTransition.slideInRightAnimation,
            exit = NavigationTransition.slideOutRightAnimation,
        ) {
            // Gallery images get neither edit tools nor sharing; every other type gets both.
            uiState.selectedArtworkImage?.let { item ->
                ArtworkImagePreview(
                    artworkImage = item.artworkImage,
                    selectedLayerIndex = item.selectedLayerIndex,
                    isCanEdit = myStudioViewModel.showStartButton,
                    onBack = artworkSelectorViewModel::onArtworkImagePreviewBack,
                    isEditTool = item.artworkImage.type != ArtworkType.Gallery,
                    isCanShare = item.artworkImage.type != ArtworkType.Gallery,
                    onEditClick = { artworkSelectorViewModel.selectedItemEditClick() },
                    onDeleteClick = { artworkSelectorViewModel.selectedItemDeleteClick() },
                    onShareClick = { uri, _ -> artworkSelectorViewModel.onShareClick(uri) },
                    onStartBtnClick = myStudioViewModel::openCreationScreen,
                )
            }
        }

        // Each direction is picked from its own flag, so the cropper can enter and leave from
        // different sides depending on the flow that opened it.
        AnimatedVisibility(
            visible = uiState.imageCropperVisibility,
            enter = if (uiState.imageCropperInAnimationToLeft)
                NavigationTransition.slideInRightAnimation
            else
                NavigationTransition.slideInLeftAnimation,
            exit = if (uiState.imageCropperOutAnimationToLeft)
                NavigationTransition.slideOutLeftAnimation
            else
                NavigationTransition.slideOutRightAnimation
        ) {
            // The URI is read from a State here, so changing pickedImageUri while the cropper is
            // shown recomposes it with the new image.
            CropScreen(
                uri = uiState.pickedImageUri.value,
                onCropResult = artworkSelectorViewModel::onImageCropperDone,
                onBack = artworkSelectorViewModel::hideImageCropper,
                subtitleText = getLocalized("CropSubtitle")
            )
        }

        AnimatedVisibility(
            visible = uiState.photoEditorVisibility,
            enter = NavigationTransition.slideInRightAnimation,
            exit = if (uiState.photoEditorOutAnimationToLeft)
                NavigationTransition.slideOutLeftAnimation
            else
                NavigationTransition.slideOutRightAnimation
        ) {
            // Nothing to edit without a cropped image or a saved photo
            if (uiState.croppedImageUri == null && uiState.currentSavedItem?.artworkImage?.photo == null) {
                // Leaving the editor once, after composition, is what hides this panel again,
                // so the early return below only renders nothing for the frames before visibility
                // flips.
                LaunchedEffect(Unit) {
                    // Visibility is checked again inside the effect so that backFromPhotoEditor is
                    // not called when the panel has already been hidden.
                    if (uiState.photoEditorVisibility) artworkSelectorViewModel.backFromPhotoEditor()
                }
                return@AnimatedVisibility
            }
            // A saved item's photo wins over the cropped image. The guard above ensures
            // croppedImageUri is non-null whenever the photo is null. The skip button is hidden
            // when the current item is a SavedPhotoItem.
            PhotoEditorScreen(
                imageUrl = uiState.currentSavedItem?.artworkImage?.photo ?: uiState.croppedImageUri!!,
                configuration = uiState.currentSavedItem?.configuration,
                onDone = artworkSelectorViewModel::onPhotoEditorDone,
                onCancel = artworkSelectorViewModel::backFromPhotoEditor,
                hideSkipButton = uiState.currentSavedItem is PhotoImagesDataSvc.SavedPhotoItem
            )
        }

        AnimatedVisibility(
            visible = uiState.textEditorVisibility,
            enter = NavigationTransition.slideInRightAnimation,
            exit = NavigationTransition.slideOutRightAnimation,
        ) {
            // configuration is null when no saved item is selected, and non-null when an existing
            // item's configuration is passed into the editor.
            TextEditor(
                configuration = uiState.currentSavedItem?.configuration,
                onDone = artworkSelectorViewModel::onTextEditorDone,
                onCancel = artworkSelectorViewModel::hideTextEditor,
            )
        }
    }
}
