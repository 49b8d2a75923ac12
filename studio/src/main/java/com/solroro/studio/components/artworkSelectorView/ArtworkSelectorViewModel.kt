/*
 * Backs the artwork selector screen: it builds an ArtworkSelectorState with itself as listener and
 * fills the per-tab item lists from the experience's gallery images and the saved text and photo
 * items. The state calls back here for selection, editing, deletion, subscription prompts,
 * previews and sharing. New or edited text and photo artworks pass through saveItem, which
 * persists them through the matching data service and then inserts or refreshes the grid item. The
 * image cropper, photo editor, text editor and preview are shown and hidden by flipping visibility
 * and animation-direction flags on uiState. The personal-photo lock flag is recomputed at start-up
 * and after every subscription flow.
 */
package com.solroro.studio.components.artworkSelectorView

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.SpannedString
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.ViewModel
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.screens.creation.ArtworkImage
import com.solroro.studio.screens.photoEditor.PhotoEditorLayer
import com.solroro.studio.services.BitmapSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.PhotoImagesDataSvc
import com.solroro.studio.services.SavedArtworkConfiguration
import com.solroro.studio.services.SavedArtworksDataService
import com.solroro.studio.services.ShareIntentSvc
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.SubscribeFlowStartReferrer
import com.solroro.studio.services.SubscribeFlowSvc
import com.solroro.studio.services.TextImagesDataSvc
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.filter.FDOGParams
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.facebook.drawee.backends.pipeline.Fresco
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The experience may be null, in which case an unknown-error dialog is shown and the gallery tab
 * stays empty.
 */
class ArtworkSelectorViewModel(
    val experience: ExperienceDomainModel?,
    val additionalContentBottomPadding: Dp,
    val mode: ArtworkSelectorMode,
) : ViewModel(),
    ArtworkSelectorState.Listener,
    KoinComponent {

    /**
     * Services are resolved through Koin's lazy inject delegate, so each one is first looked up
     * when it is used, not when the view model is built.
     */
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val subscribeFlowSvc: SubscribeFlowSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val bitmapSvc: BitmapSvc by inject()
    private val snackBarSvc : SnackBarSvc by inject()
    private val textImagesDataSvc: TextImagesDataSvc by inject()
    private val photoImagesDataSvc: PhotoImagesDataSvc by inject()
    private val shareIntentSvc: ShareIntentSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()
    /**
     * Tab the selector opens on, taken from the experience's first artwork type.
     */
    private val initialTabNumber: Int
    val uiState: ArtworkSelectorState

    init {

        // A null experience or an empty artworkType list gives null here, which the else branch
        // maps to tab 0.
        val initialTab = experience?.artworkType?.firstOrNull()

        // Mapping used here: Gallery to 0, Photo to 1 and Text to 2, so an experience whose first
        // type is Text opens on the third tab.
        initialTabNumber = when (initialTab) {
            ExperienceDomainModel.ArtworkTypeDomainModel.Gallery -> 0
            ExperienceDomainModel.ArtworkTypeDomainModel.Photo -> 1
            ExperienceDomainModel.ArtworkTypeDomainModel.Text -> 2
            else -> 0
        }

        // uiState must exist before the loaders below run, because each of them appends into
        // uiState.items.
        uiState = ArtworkSelectorState(this, initialTabNumber, mode, mode == ArtworkSelectorMode.MyStudio)
        uiState.additionalContentBottomPadding = additionalContentBottomPadding

        // The gallery list is filled first, then saved text items, then saved photo items, each in
        // the order its service returns them.
        initExperience()
        loadTextImages()
        loadPhotoImages()
    }

    private fun initExperience() {

        if (experience == null) {
            // The missing experience is reported to Crashlytics before the dialog, and the early
            // return skips both the gallery fill and the lock update, so isPersonalPhotoLocked
            // keeps whatever value ArtworkSelectorState starts with.
            FirebaseCrashlytics.getInstance().recordException(Exception("UnknownErrorDialogBox. ArtworkSelectorViewModel experience is null"))
            dialogBoxSvc.showUnknownError()
            return
        }

        // Each gallery image becomes a grid item carrying its id, name, artwork URI and a copy of
        // its layers added to the new ArtworkImage.
        uiState.items[ArtworkType.Gallery.index].addAll(
            experience.images.map { ArtworkGridItem(ArtworkImage(it.id.rawValue, type= ArtworkType.Gallery, name = it.name, artworkUri = it.artwork).apply { layers.addAll(it.layers) }) }
        )

        updatePersonalPhotoLocked()
    }

    private fun saveTextImage(bitmap: Bitmap, configuration: TextImagesDataSvc.TextItemConfiguration) {
        saveItem(2, ArtworkType.Text, textImagesDataSvc, bitmap, configuration = configuration, layers = listOf())
    }

    private fun savePPImage(artworkBitmap: Bitmap?, originalArtworkBitmap: Bitmap?, layers: List<PhotoEditorLayer>, configuration: PhotoImagesDataSvc.PhotoItemConfiguration) {
        saveItem(1, ArtworkType.Photo, photoImagesDataSvc, artworkBitmap, originalArtworkBitmap, layers, configuration)
    }

    /**
     * Persists one artwork through the given data service and mirrors the result in the grid list
     * at artworkArrayIndex. A null currentSavedItem means a new artwork, otherwise the existing
     * entry is updated in place.
     */
    private fun saveItem(artworkArrayIndex: Int, type: ArtworkType, imagesDataSvc: SavedArtworksDataService, artworkBitmap: Bitmap?, originalArtworkBitmap: Bitmap? = null, layers: List<PhotoEditorLayer>, configuration: SavedArtworkConfiguration) {
        // An empty id is passed to the data service when nothing is being edited.
        var artworkImageId = uiState.currentSavedItem?.artworkImage?.id ?: ""
        val savedItem = imagesDataSvc.saveArtworkImage(artworkImageId, type, artworkBitmap, originalArtworkBitmap, layers, configuration)

        val currentSavedItemId = uiState.currentSavedItem?.artworkImage?.id
        if (currentSavedItemId == null) {
            // new item
            uiState.items[artworkArrayIndex].add(1, ArtworkGridItem(savedItem))
        } else {
            // The edited item is located by id in the grid; if it is no longer present (index -1),
            // the grid is left unchanged even though the data service has already saved it.
            val index = uiState.items[artworkArrayIndex].indexOfFirst { it.artworkImage.id == uiState.currentSavedItem?.artworkImage?.id }
            if (index != -1) {
                // The cached image for the artwork URI with the update query suffix is evicted so
                // the refreshed file is decoded again rather than served from Fresco's cache.
                Fresco.getImagePipeline().evictFromCache(Uri.parse("${savedItem.artworkUri}?update=0"))
                // The grid item's ArtworkImage is mutated in place: layers are replaced wholesale
                // and lastUpdated is set to the current time.
                uiState.items[artworkArrayIndex][index].artworkImage.apply {
                    this.layers.clear()
                    this.layers.addAll(savedItem.layers)
                    artworkUri = savedItem.artworkUri
                    lastUpdated = System.currentTimeMillis()
                }
            }
        }
    }

    private fun loadTextImages() {
        textImagesDataSvc.getSavedArtworkItems().forEach {
            uiState.items[ArtworkType.Text.index].add(ArtworkGridItem(it))
        }
    }

    private fun loadPhotoImages() {
        photoImagesDataSvc.getSavedArtworkItems().forEach {
            uiState.items[ArtworkType.Photo.index].add(ArtworkGridItem(it))
        }
    }

    override fun subscriptionRequiredForAddingText() {
        dialogBoxSvc.showRegularDialogBox(
            title = "MembersProjectTextArtworkDialogBoxTitle".localized(),
            body = "MembersProjectTextArtworkDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(getLocalized("DialogBoxCancel")),
                DialogBoxButtonModel(getLocalized("MembersProjectDialogBoxPositiveAction"), DialogBoxButtonColor.Positive, { launchSubscriptionFlow() })
            ),
            titleIcon = { ArtworkSelectorLockedImage(ArtworkType.Text) }
        )
    }

    override fun subscriptionRequiredForAddingPhoto() {
        dialogBoxSvc.showRegularDialogBox(
            title = "MembersProjectPPArtworkDialogBoxTitle".localized(),
            body = "MembersProjectPPArtworkDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel(getLocalized("DialogBoxCancel")),
                DialogBoxButtonModel(getLocalized("MembersProjectDialogBoxPositiveAction"), DialogBoxButtonColor.Positive, { launchSubscriptionFlow() })
            ),
            titleIcon = { ArtworkSelectorLockedImage(ArtworkType.Photo) }
        )
    }

    /**
     * Both the subscribed and the end callbacks recompute the lock, so it is refreshed whether or
     * not the user actually subscribes.
     */
    private fun launchSubscriptionFlow() {
        subscribeFlowSvc.start(
            referrer = when (mode) {
                ArtworkSelectorMode.Creation -> SubscribeFlowStartReferrer.Creation
                ArtworkSelectorMode.MyStudio -> SubscribeFlowStartReferrer.MyStudio
            },
            onSubscribed = { updatePersonalPhotoLocked() },
            onEnd = { updatePersonalPhotoLocked() }
        )
    }

    /**
     * Locked only when membership is inactive and the experience requires Member access for
     * personal photos; an active membership, a null experience or any other access level gives
     * false.
     */
    private fun updatePersonalPhotoLocked() {
        val isLockedForPersonalPhoto = if (!authenticationSvc.isMembershipActive) {
            when (experience?.personalPhotoAccessLevel) {
                ExperienceDomainModel.PersonalPhotoAccessLevel.Member -> true
                else -> false
            }
        } else {
            false
        }
        uiState.isPersonalPhotoLocked = isLockedForPersonalPhoto
    }

    /**
     * Every snackbar from this screen uses the high position.
     */
    override fun showSnackBar(text: String) {
        snackBarSvc.showSnackBar(text = text, position = SnackbarPosition.High)
    }

    override fun artworkImageSelected(artworkImage: ArtworkGridItem, artworkTab: ArtworkType) {
        uiState.selectedArtworkImage = artworkImage
    }

    override fun artworkImageDeselected() {
        uiState.selectedArtworkImage = null
    }

    /**
     * The text is saved before the editor is hidden, and the currentSavedItem check runs after
     * saving, when it still holds the item that was being edited.
     */
    override fun onTextEditorDone(bitmap: Bitmap, textItemConfiguration: TextImagesDataSvc.TextItemConfiguration) {
        saveTextImage(bitmap, textItemConfiguration)
        hideTextEditor()
        // After saving new text the grid selects position 1, which is where new items are inserted.
        // Editing an existing saved text item keeps the current selection.
        if (uiState.currentSavedItem !is TextImagesDataSvc.SavedTextItem) {
            uiState.selectItem(1, false)
        }
    }

    /**
     * A null filter is replaced by a default FDOGParams, so the saved configuration always has
     * one.
     */
    override fun onPhotoEditorDone(artworkBitmap: Bitmap?, croppedImage: Bitmap?, layers: List<PhotoEditorLayer>, filter: FDOGParams?) {
        savePPImage(artworkBitmap, croppedImage, layers, PhotoImagesDataSvc.PhotoItemConfiguration(filter = filter ?: FDOGParams()))
        // A new photo closes the editor sliding left, while editing an existing saved photo closes
        // it the other way.
        hidePhotoEditor(slideToTheLeft = uiState.currentSavedItem !is PhotoImagesDataSvc.SavedPhotoItem)
        if (uiState.currentSavedItem !is PhotoImagesDataSvc.SavedPhotoItem) {
            uiState.selectItem(1, false)
        }
    }

    /**
     * Removes the item at index from the current tab. For Text and Photo tabs the stored image is
     * deleted through its data service first; Gallery items are only removed from the list.
     */
    override fun deleteItem(index: Int) {
        // Out-of-range indexes do nothing: with 4 items, -1 and 4 both return here.
        if (index < 0 || index >= uiState.items[uiState.currentPageIndex].size) return

        val artworkType = uiState.tabs[uiState.currentPageIndex].type

        when (artworkType) {
            ArtworkType.Text -> {
                textImagesDataSvc.deleteImageWithId(uiState.items[uiState.currentPageIndex][index].artworkImage.id)
            }
            ArtworkType.Photo -> {
                photoImagesDataSvc.deleteImageWithId(uiState.items[uiState.currentPageIndex][index].artworkImage.id)
            }
            else -> {}
        }
        // The list entry is removed after the service delete, because the id is read from that
        // entry.
        uiState.items[uiState.currentPageIndex].removeAt(index)
        showSnackBar(getLocalized("ArtworkItemDeleted"))
        hideImagePreview()
    }

    override fun showImageCropper(imageUri: Uri, slideInToLeft: Boolean, source: CropScreenSource) {
        uiState.imageCropperInAnimationToLeft = slideInToLeft
        uiState.pickedImageUri.value = imageUri
        uiState.imageCropperVisibility = true
        // The crop source's enum name is logged as the referrer of the crop-screen open event.
        analyticsSvc.log(CPXAnalyticsEvent.screen_crop_pp.screen_crop_pp_open(referrer = source.name))
    }

    fun hideImageCropper() {
        uiState.imageCropperOutAnimationToLeft = true
        uiState.imageCropperVisibility = false
    }

    override fun showPhotoEditorForSavedItem(savedItem: PhotoImagesDataSvc.SavedPhotoItem?) {
        uiState.currentSavedItem = savedItem
        uiState.photoEditorOutAnimationToLeft = false
        uiState.photoEditorVisibility = true
    }

    override fun hidePhotoEditor(slideToTheLeft: Boolean) {
        uiState.photoEditorOutAnimationToLeft = slideToTheLeft
        uiState.photoEditorVisibility = false
    }

    override fun showTextEditorForSavedItem(savedItem: TextImagesDataSvc.SavedTextItem?) {
        // A new text (null savedItem) is blocked by the personal-photo lock and shows the
        // subscription dialog instead; editing an existing text is always allowed.
        if (savedItem == null && uiState.isPersonalPhotoLocked) {
            subscriptionRequiredForAddingText()
        } else {
            uiState.currentSavedItem = savedItem
            uiState.textEditorVisibility = true
        }
    }

    override fun hideTextEditor() {
        uiState.textEditorVisibility = false
    }

    private fun hideImagePreview() {
        uiState.artworkImagePreviewVisibility = false
    }

    override fun showImagePreview() {
        uiState.artworkImagePreviewVisibility = true
    }

    override fun itemDeleted() {
        hideImagePreview()
    }

    fun backFromPhotoEditor() {
        // Going back from the editor for a new photo that came from a picked image reopens the
        // cropper on that image, sliding in the non-left direction, before the editor is hidden.
        if (uiState.currentSavedItem == null && uiState.pickedImageUri.value != null) {
            showImageCropper(uiState.pickedImageUri.value!!, false)
        }
        hidePhotoEditor()
    }

    /**
     * The cropped URI is stored before the photo editor opens, then the cropper is closed with a
     * left-bound exit animation.
     */
    fun onImageCropperDone(resultUri: Uri) {
        uiState.croppedImageUri = resultUri
        showPhotoEditorForSavedItem()
        hideImageCropper()
    }

    override fun selectedItemEditClick() {
        // Does nothing when no artwork is selected.
        val savedItem = uiState.selectedArtworkImage?.artworkImage ?: return
        when (savedItem.type) {
            ArtworkType.Text -> {
                // The full saved record is fetched again by id, because the grid item holds only
                // the ArtworkImage and the editors need the saved configuration.
                val savedTextItem = textImagesDataSvc.getArtworkImageWithId(savedItem.id) as TextImagesDataSvc.SavedTextItem
                showTextEditorForSavedItem(savedTextItem)
            }
            ArtworkType.Photo -> {
                val savedPhotoItem = photoImagesDataSvc.getArtworkImageWithId(savedItem.id) as PhotoImagesDataSvc.SavedPhotoItem
                showPhotoEditorForSavedItem(savedPhotoItem)
            }
            else -> {}
        }
    }

    override fun selectedItemDeleteClick() {
        // The index and item are captured now; the Remove button later calls deleteItem with this
        // index on whichever tab is current at that moment.
        val index = uiState.selectedItemIndex ?: return
        val savedItem = uiState.selectedArtworkImage?.artworkImage ?: return
        // Gallery items get an empty dialog title.
        val title = when (savedItem.type) {
            ArtworkType.Text -> getLocalized("DialogBoxRemoveTextTitle")
            ArtworkType.Photo -> getLocalized("DialogBoxRemovePhotoTitle")
            else -> ""
        }

        dialogBoxSvc.showRegularDialogBox(
            title = SpannedString(title),
            body = "DialogBoxRemoveArtworkItemBody".localized(),
            buttons = listOf(
                DialogBoxButtonModel(getLocalized("DialogBoxCancel")),
                DialogBoxButtonModel(getLocalized("DialogBoxRemove"), DialogBoxButtonColor.Negative, { deleteItem(index) })
            )
        )
    }

    /**
     * The layer index the preview ended on is kept on the selected grid item before the preview
     * closes.
     */
    fun onArtworkImagePreviewBack(lastLayer: Int) {
        uiState.selectedArtworkImage?.selectedLayerIndex = lastLayer
        uiState.artworkImagePreviewVisibility = false
    }

    fun onShareClick(imageUri: Uri) {
        bitmapSvc.loadBitmapFromUri(imageUri.toString(), false) { loadedBitmap ->
            loadedBitmap ?: return@loadBitmapFromUri
            // The loaded image is blended with an opaque white bitmap of the same size so
            // transparent areas become white, since JPEG keeps no alpha channel.
            val whiteBackground = Bitmap.createBitmap(loadedBitmap.width, loadedBitmap.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            val shareImage = bitmapSvc.blendBitmaps(loadedBitmap, whiteBackground)
            // The white background is recycled as soon as it has been blended, since it is not
            // used afterwards.
            whiteBackground.recycle()

            // The result is written as image.jpg in the cache location and shared with the
            // image/jpeg MIME type; a failed load returns earlier and shares nothing.
            val file = bitmapSvc.saveBitmap(shareImage, filename = "image.jpg", format = Bitmap.CompressFormat.JPEG, fileLocation = BitmapSvc.FileLocation.Cache)
            shareIntentSvc.shareFile(file, "image/jpeg")
        }
    }
}
