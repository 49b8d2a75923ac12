/*
 * Drives an experience page by loading group members and related items through ExpPageModel and
 * handing each result to the fragment. Starting the experience logs an analytics event with the
 * experience's id, name and product. It then routes by image type to a text editor, a photo
 * fine-tune screen, or a gallery image fetch that ends in project creation.
 */
package com.solroro.canvas.Presenter

import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.DataModels.UploadImageResponse
import com.solroro.canvas.Model.ExpPageModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.View.Fragment.ExpPageFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExpPagePresenter(var view: ExpPageFragment, var expItem: ExperienceFeedDataModel.Experience) {
    var model: ExpPageModel = ExpPageModel()

    /**
     * Each loaded batch reaches the view before the same list is passed to the optional callback,
     * so the callback runs after the view already holds those items.
     */
    fun requestNextMembersPart(callback: ((ArrayList<ExperienceFeedDataModel.Experience>)->Unit)? = null){
        model.loadGroupMembers(expItem.id, callback = {newExpArray ->
            view.addGroupItems(newExpArray)
            callback?.invoke(newExpArray)
        })
    }

    fun requestRelatedItems(){
        model.loadRelatedItems(expItem.id, callback = {model ->
            view.handleRelatedItems(model)
        })
    }

    fun btnStartTap(imageType: String?, expId: String, expName: String, expProduct: String, selectedImageId: String?){
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.startExperienceTap, hashMapOf(
                AnalyticsTypes.Parameter.exp_id to expId,
                AnalyticsTypes.Parameter.exp_name to expName,
                AnalyticsTypes.Parameter.exp_type to expProduct
        ))
        prepareImage(imageType, selectedImageId)
    }
    /**
     * The checks run in order: Text wins even when an id is given, then PersonalPhoto, and only
     * otherwise is the selected gallery image fetched. With any other type and a null id, nothing
     * happens.
     */
    fun prepareImage(imageType: String?, selectedImageId: String? = null){
        if (imageType == ExperienceFeedDataModel.ExpImageType.Text.name){
            view.showTextEditorFragment("")
        }
        else if (imageType == ExperienceFeedDataModel.ExpImageType.PersonalPhoto.name){ view.showFineTuneScreen() }
        else if (selectedImageId != null){
            // This loading indicator is hidden on network failure or an empty body, but the
            // success branch does not hide it here.
            view.showLoading()
            API.instance().getGalleryImage(selectedImageId).enqueue(object: Callback<UploadImageResponse>{
                override fun onFailure(call: Call<UploadImageResponse>, t: Throwable) {
                    view.hideLoading()
                }
                override fun onResponse(call: Call<UploadImageResponse>, response: Response<UploadImageResponse>) {
                    val response = response.body()
                    if (response == null) view.hideLoading()
                    else {
                        // The fetched image becomes the app-wide current image before the project
                        // is built from its outline, URL, medium thumbnail (second argument
                        // false), id and name.
                        AppConfig.currentImage = response.image
                        view.createProject(response.image.outline, response.image.url, response.image.getThumbnail(GalleryItemDataModel.ThumbnailSize.med, false), response.image.id, response.image.name)
                    }
                }
            })
        }
    }

}
