/*
 * Loads the saved items of one type from SavedItemsModel, picks the matching file utility and
 * shows either the list or an empty message. Deletion then goes through that utility.
 */
package com.solroro.canvas.Presenter

import android.content.Context
import com.solroro.canvas.Contracts.ISavedItemsContract
import com.solroro.canvas.Model.SavedItemsModel
import com.solroro.canvas.View.Fragment.SavedItemsFragment

class SavedItemsPresenter(var context: Context, var view: SavedItemsFragment) {

    private val model = SavedItemsModel(context)

    private var savedItemsUtils: ISavedItemsContract.IUtils? = null
    private var type = SavedItemsFragment.SavedItemsType.PP

    fun viewInitialized(type: SavedItemsFragment.SavedItemsType) {
        this.type = type

        val items = model.getAllSavedItems(type)
        savedItemsUtils = when (type) {
            SavedItemsFragment.SavedItemsType.PP -> SavedItemsPPUtils(context)
            SavedItemsFragment.SavedItemsType.TextEditor -> SavedItemsTextEditorUtils(context)
        }

        if (items.isEmpty()) {
            view.showEmptyMessage()
        } else {
            view.setItems(items)
        }
    }

    /**
     * Before viewInitialized, savedItemsUtils is null, so no files are deleted, yet the view still
     * drops the item.
     */
    fun deleteButtonClicked(id: String) {
        savedItemsUtils?.removeConfiguration(id)
        view.itemDeleted(id)
    }

}
