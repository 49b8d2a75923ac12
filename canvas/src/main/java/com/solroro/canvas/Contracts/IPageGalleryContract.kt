/*
 * Lets a paged experience gallery call back into its parent fragment to start an experience, fetch
 * the next part, read the current list and report the position.
 */
package com.solroro.canvas.Contracts

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel

interface IPageGalleryContract {
    interface IParentFragment {
        fun startExperienceWithItem(selectedItem: ExperienceFeedDataModel.Experience?)
        fun requestNextPart(callback: (success: ArrayList<ExperienceFeedDataModel.Experience>)->Unit)
        fun getData(): ArrayList<ExperienceFeedDataModel.Experience>
        fun updatePosition(position: Int)
    }
}
