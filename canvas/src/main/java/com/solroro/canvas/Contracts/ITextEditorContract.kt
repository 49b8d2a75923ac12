/*
 * Defines the view and presenter for saving and restoring text editor work. The presenter saves a
 * TextEditorSaveData with its source bitmap and loads or removes configurations by id. The view
 * shows the save outcome or a loaded SavedItem.
 */
package com.solroro.canvas.Contracts

import android.graphics.Bitmap

import com.solroro.canvas.View.Fragment.TextEditorSaveData

interface ITextEditorContract {

    interface IView {
        fun setSaveItemButtonEnabled(enabled: Boolean)
        fun resetSaveItemBtn()
        fun showLoading()
        fun showItemSaveError()
        fun showItemSavedNotification()
        fun showError()
        fun showConfiguration(savedItem: ISavedItemsContract.SavedItem)
    }

    interface IPresenter {
        fun btnSaveItemClicked(textEditorSaveData: TextEditorSaveData, sourceBitmap: Bitmap)
        /**
         * The callback is nullable, so a caller can save without being told the result.
         */
        fun saveCurrentConfiguration(textEditorSaveData: TextEditorSaveData, sourceBitmap: Bitmap, callback: (ok: Boolean)->Unit)
        fun removeLastConfiguration()
        fun checkLastConfiguration(deletedItemId: String)
        fun loadConfigurationForId(id: String)
    }
}
