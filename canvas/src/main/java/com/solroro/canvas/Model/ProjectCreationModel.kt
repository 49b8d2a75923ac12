/*
 * Creates projects, uploads or replaces the project image, and queries boxes and events through
 * the shared API instance. The field currentImageId links these steps: uploadImage stores the id
 * the server returns, and createProject sends whatever id is held when it is called, so the upload
 * must finish first. The first upload goes through uploadImage, and later ones go through
 * updateImage with the stored id. Exceptions from the network are caught and become null results
 * or a printed stack trace.
 */
package com.solroro.canvas.Model

import android.net.Uri
import com.solroro.canvas.Model.DataModels.BoxesDataModel
import com.solroro.canvas.Model.DataModels.EventDataModel
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Model.DataModels.NewProjectDataModel
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.DataModels.ProjectMetadata
import com.solroro.canvas.Model.DataModels.UploadImageResponse
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.API
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class ProjectCreationModel {
    enum class ImageType {
        outline,
        image,
        original
    }

    /**
     * Empty means no image has been uploaded yet, and uploadImage uses that to choose between a
     * new upload and an update.
     */
    private var currentImageId: String = ""
    fun setImageId(imageId: String) {
        currentImageId = imageId
    }

    fun createProject(experience : ExperienceFeedDataModel.Experience?, callback: (Project?) -> Unit) {
        val box = AppConfig.currentBox
        val kit_version = AppConfig.kitVersion
        val image_id = currentImageId
        val experience_id = experience?.id ?: ""
        val box_id = box?.id ?: ""
        // An empty event id in AppConfig is sent as null in the metadata.
        val eventId = if(AppConfig.eventId != ""){
            AppConfig.eventId
        }else null
        val metaData = ProjectMetadata(false, null, eventId)

        val project = NewProjectDataModel(image_id, experience_id, kit_version, box_id, metaData)
        // The callback runs on the coroutine's thread. It gets null when the response or its
        // project is missing and also when the call throws.
        GlobalScope.launch {
            try {
                val model = API.instance().createProject(project)?.project
                model?.let {
                    callback(it)
                } ?: callback(null)
            } catch (e: Exception) {
                callback(null)
            }
        }
    }

    suspend fun uploadImage(imageUrl : String, imageType: ImageType, kitVersion: String) {
        val fileUri = imageUrl
        val file = File(Uri.parse(fileUri).path)
        val requestBodyFile = file.asRequestBody("image/png".toMediaTypeOrNull())
        val isPartialRequestBody = "false".toRequestBody(MultipartBody.FORM)
        val kitVersionRequestBody = kitVersion.toRequestBody(MultipartBody.FORM)
        // The field name and file name come from the enum constant, so outline gives the field
        // "outline" and the file "outline.png".
        val file_part = MultipartBody.Part.createFormData(imageType.name, imageType.name + ".png", requestBodyFile)

        try {
            val response : UploadImageResponse?
            if(currentImageId == ""){
                response = API.instance().uploadImage(isPartialRequestBody, kitVersionRequestBody, file_part)
            }
            else {
                // Only the file part is sent here, because the partial flag and kit version go
                // with the first upload.
                response = API.instance().updateImage(currentImageId, file_part)
            }

            // Only a response that carries an image changes the stored id and
            // AppConfig.currentImage, so a failure leaves both as they were.
            response?.image?.let {
                currentImageId = it.id

                AppConfig.currentImage = it
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun checkBoxes(product: String): BoxesDataModel? {
        try {
            val response : BoxesDataModel? = API.instance().getBoxes(product)
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    suspend fun checkEvent(product: String, eventCode : String): EventDataModel? {
        // An empty code returns null without any network call, just as a failed lookup does.
        if(eventCode == ""){
            return null
        }
        try {
            val response : EventDataModel? = API.instance().checkEvent(eventCode, product, true)
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
