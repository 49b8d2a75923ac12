/*
 * Holds the gallery paging offset and the adapter lists in a ViewModel, so they survive
 * configuration changes.
 */
package com.solroro.canvas.Model

import androidx.lifecycle.ViewModel
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel

class GalleryViewModel : ViewModel()
{
    var dataOffset = 0
    var lastAdapterItems: ArrayList<GalleryItemDataModel>? = null
    var adapterItems: ArrayList<GalleryItemDataModel>? = null
}
