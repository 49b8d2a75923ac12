/*
 * Holds the Compose-observable state for an artwork picker with three tabs (gallery, photo, text),
 * each with its own item list and grid scroll state, all indexed by currentPageIndex. Selection,
 * deletion and the tab shadow all read the current page, so the page must be switched before an
 * item on it is looked up. User actions go out through the Listener, while dialogs, snackbars,
 * sounds and the persisted first-time flag go through Koin-injected services. Deleting takes two
 * steps: itemDeleteClick stores an index and opens a confirmation dialog, and that dialog's Remove
 * button later runs deleteItem.
 */
package com.solroro.studio.components.artworkSelectorView

import android.graphics.Bitmap
import android.net.Uri
import android.text.SpannedString
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.SnackbarPosition
import com.solroro.studio.screens.photoEditor.PhotoEditorLayer
import com.solroro.studio.services.AudioSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.PhotoImagesDataSvc
import com.solroro.studio.services.SavedArtworkItem
import com.solroro.studio.services.SnackBarSvc
import com.solroro.studio.services.TextImagesDataSvc
import com.solroro.studio.utils.getLocalized
import com.solroro.studio.utils.localized
import com.solroro.studio.utils.toDp
import com.solroro.studio.utils.filter.FDOGParams
import kotlinx.coroutines.CoroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * initialTabNumber seeds both currentPageIndex and pageToScroll, so the selector opens on that
 * tab. Mode is read only to limit the first-selection hint to Creation.
 */
class ArtworkSelectorState(
    val listener: Listener,
    initialTabNumber: Int,
    val mode: ArtworkSelectorMode,
    val showGalleryFreeLabel: Boolean
) : KoinComponent {
    /**
     * Within this class, only artworkImageSelected, artworkImageDeselected, showImagePreview,
     * showSnackBar, itemDeleted and showTextEditorForSavedItem are invoked. The remaining
     * callbacks are left for other callers.
     */
    interface Listener {
        fun selectedItemDeleteClick()
        fun selectedItemEditClick()
        fun subscriptionRequiredForAddingPhoto()
        fun subscriptionRequiredForAddingText()
        fun artworkImageSelected(artworkImage: ArtworkGridItem, artworkTab: ArtworkType)
        fun artworkImageDeselected()
        fun deleteItem(index: Int)
        fun itemDeleted()
        fun showImageCropper(imageUri: Uri, slideInToLeft: Boolean = true, source: CropScreenSource = CropScreenSource.None)
        fun showTextEditorForSavedItem(savedItem: TextImagesDataSvc.SavedTextItem? = null)
        fun hideTextEditor()
        fun showPhotoEditorForSavedItem(savedItem: PhotoImagesDataSvc.SavedPhotoItem? = null)
        fun hidePhotoEditor(slideToTheLeft: Boolean = false)
        fun onPhotoEditorDone(artworkBitmap: Bitmap?, croppedImage: Bitmap?, layers: List<PhotoEditorLayer>, filter: FDOGParams?)
        fun onTextEditorDone(bitmap: Bitmap, textItemConfiguration: TextImagesDataSvc.TextItemConfiguration)
        fun showSnackBar(text: String)
        fun showImagePreview()
    }

    private val audioSvc: AudioSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val snackBarSvc: SnackBarSvc by inject()
    private val localDataSvc: LocalDataSvc by inject()

    var currentSavedItem: SavedArtworkItem? = null

    var imageCropperVisibility by mutableStateOf(false)
    var pickedImageUri: MutableState<Uri?> = mutableStateOf(null)
    var photoEditorVisibility by mutableStateOf(false)
    var croppedImageUri: Uri? by mutableStateOf(null)
    var artworkImagePreviewVisibility by mutableStateOf(false)

    var textEditorVisibility by mutableStateOf(false)
    var selectedArtworkImage: ArtworkGridItem? by mutableStateOf(null)

    /**
     * These are plain fields, not snapshot state, so writing them does not trigger recomposition.
     * Their values are picked up on the next recomposition that reads them.
     */
    var imageCropperInAnimationToLeft = false
    var imageCropperOutAnimationToLeft = false
    var photoEditorOutAnimationToLeft = false

    var additionalContentBottomPadding by mutableStateOf(0.dp)

    /**
     * Flipped on every scrollToPage call, so observers see a change even when the target page
     * equals the previous one.
     */
    var pageAnimationTrigger by mutableStateOf(false)

    private val textImagesDataSvc: TextImagesDataSvc by inject()
    private val photoImagesDataSvc: PhotoImagesDataSvc by inject()

    var viewScope: CoroutineScope? = null

    /**
     * -1 means no deletion is pending. deleteItem rejects it through its bounds check.
     */
    private var currentIndexToDelete = -1

    /**
     * The tab order fixes the page indexes used by items, listsStates and the companion constants:
     * Gallery 0, Photo 1, Text 2.
     */
    val tabs = arrayListOf(
        ArtworkTab(type = ArtworkType.Gallery, title = getLocalized("ArtworkGalleryTab")),
        ArtworkTab(type = ArtworkType.Photo, title = getLocalized("ArtworkPhotoTab")),
        ArtworkTab(type = ArtworkType.Text, title = getLocalized("ArtworkTextTab"))
    )
    var selectedItemIndex: Int? by mutableStateOf(null)
    var isPersonalPhotoLocked by mutableStateOf(false)
    var currentPageIndex by mutableIntStateOf(initialTabNumber)
    var pageToScroll by mutableIntStateOf(initialTabNumber)

    /**
     * The gallery list starts empty, while the photo and text lists each start with one default
     * ArtworkGridItem.
     */
    var items: Array<MutableList<ArtworkGridItem>> = arrayOf(
        mutableStateListOf<ArtworkGridItem>(),
        mutableStateListOf(ArtworkGridItem()),
        mutableStateListOf(ArtworkGridItem())
    )
    var listsStates = Array(3) { LazyGridState() }

    /**
     * Recomputed only when currentPageIndex or that page's grid scroll changes. For example, first
     * index 0 with an offset of 12dp gives true, and index 0 with offset 0 gives false.
     */
    val showArtworkTabsShadow by derivedStateOf {
        listsStates[currentPageIndex].firstVisibleItemIndex > 0 ||
                listsStates[currentPageIndex].firstVisibleItemScrollOffset.toDp() > 0.dp
    }

    /**
     * Only clears an item that is currently selected. selectedItemIndex is left unchanged.
     */
    fun deselectClick(index: Int) {
        if (items[currentPageIndex][index].selected.value) {
            items[currentPageIndex][index].selected.value = false
            listener.artworkImageDeselected()
        }
    }

    fun preSelectItemWithIdAndType(id: String, type: ArtworkType) {
        // This must come first, because the id lookup below searches items[currentPageIndex].
        scrollToPage(type.index)

        val index = items[currentPageIndex].indexOfFirst { artworkItem -> artworkItem.artworkImage.id == id }
        // An unknown id leaves nothing selected, but the page switch above has already happened.
        if (index == -1) return
        // With userClick false, no sound plays and no preview opens. With preselectedImage true,
        // the first-time hint is skipped.
        selectItem(selectedIndex = index, userClick = false, preselectedImage = true)
    }

    fun scrollToPage(page: Int) {
        currentPageIndex = page
        pageToScroll = page
        pageAnimationTrigger = !pageAnimationTrigger
    }

    fun selectItem(selectedIndex: Int, userClick: Boolean = true, preselectedImage: Boolean = false) {

        // An out-of-range index, such as 5 on a 3-item list, returns without any effect.
        items[currentPageIndex].getOrNull(selectedIndex) ?: return

        // The hint appears at most once per stored flag: only in Creation mode, for a pick that is
        // not preselected, while nothing is selected yet. The flag is saved before the snackbar is
        // shown.
        if (
            !localDataSvc.getBoolean(LocalDataKey.FirstTimeArtworkSelected) &&
            mode == ArtworkSelectorMode.Creation &&
            !preselectedImage &&
            selectedItemIndex == null
        ) {
            localDataSvc.saveBoolean(LocalDataKey.FirstTimeArtworkSelected, true)
            snackBarSvc.showSnackBar(getLocalized("ArtworkSelectorArtworkSelectedText"), SnackbarPosition.High)
        }

        // This is set before branching, so the preview path also records the index.
        selectedItemIndex = selectedIndex
        // A user tap on an already selected item opens the preview instead of reselecting it.
        if (items[currentPageIndex][selectedIndex].selected.value && userClick) {
            listener.showImagePreview()
        } else {
            if (userClick) {
                audioSvc.playSound(R.raw.selecting, soundVolume = 70)
            }
            // Clears every tab, not just the current one, so at most one item across the whole
            // selector stays selected.
            items.forEachIndexed { arrayIndex, _ ->
                items[arrayIndex].forEach {
                    it.selected.value = false
                }
            }
            items[currentPageIndex][selectedIndex].selected.value = true

            listener.artworkImageSelected(items[currentPageIndex][selectedIndex], artworkTab = tabs[currentPageIndex].type)
        }
    }

    /**
     * Only opens the dialog. The item is removed later, and only if the user confirms.
     */
    fun itemDeleteClick(selectedIndex: Int) {
        var message = ""
        when (tabs[currentPageIndex].type) {
            ArtworkType.Text -> {
                message = getLocalized("DialogBoxRemoveTextTitle")
            }

            ArtworkType.Photo -> {
                message = getLocalized("DialogBoxRemovePhotoTitle")
            }

            else -> {}
        }

        dialogBoxSvc.showRegularDialogBox(
            title = SpannedString(message),
            body = "DialogBoxRemoveArtworkItemBody".localized(),
            buttons = listOf(
                DialogBoxButtonModel(getLocalized("DialogBoxCancel")),
                DialogBoxButtonModel(
                    text = getLocalized("DialogBoxRemove"),
                    color = DialogBoxButtonColor.Negative,
                    action = { deleteItem() })
            )
        )

        // Stored after the dialog is shown. That is still in time, because the Remove action reads
        // the field only when it is tapped.
        currentIndexToDelete = selectedIndex
    }

    fun showTextEditorForSavedItem(savedItem: TextImagesDataSvc.SavedTextItem? = null) {
        listener.showTextEditorForSavedItem(savedItem)
    }

    private fun deleteItem() {
        // Guards against the -1 default and a stale index, for example when the list has shrunk
        // since the dialog opened.
        if (currentIndexToDelete < 0 || currentIndexToDelete >= items[currentPageIndex].size)
            return
        // Gallery items hit the else branch, so they are only removed from the list and no data
        // service is called.
        when (tabs[currentPageIndex].type) {
            ArtworkType.Text -> {
                textImagesDataSvc.deleteImageWithId(items[currentPageIndex][currentIndexToDelete].artworkImage.id)
            }

            ArtworkType.Photo -> {
                photoImagesDataSvc.deleteImageWithId(items[currentPageIndex][currentIndexToDelete].artworkImage.id)
            }

            else -> {}
        }
        // Removing the item from the state list recomposes the grid. This happens after the stored
        // image is deleted.
        items[currentPageIndex].removeAt(currentIndexToDelete)
        listener.showSnackBar(getLocalized("ArtworkItemDeleted"))
        listener.itemDeleted()
    }

    companion object {
        /**
         * These values match the tab order and the array slots in items and listsStates.
         */
        const val GALLERY_IMAGES_INDEX = 0
        const val PHOTO_IMAGES_INDEX = 1
        const val TEXT_IMAGES_INDEX = 2
    }
}
