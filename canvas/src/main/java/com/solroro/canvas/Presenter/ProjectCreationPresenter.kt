/*
 * Runs the steps that create a project for a fragment, starting as soon as the presenter is built.
 * It checks whether login is needed, then whether a box must be activated, sets the kit version,
 * uploads any images that have no id yet, and asks the model to create the project, which is then
 * handed to the view. The view calls back into onLoginFinish and onBoxActivationFinish after its
 * login and activation screens. State is shared through AppConfig: token, currentBox, kitVersion
 * and currentProject.
 */
package com.solroro.canvas.Presenter

import android.util.Log

import com.solroro.canvas.Model.DataModels.BoxData
import com.solroro.canvas.Model.DataModels.ExperienceFeedDataModel
import com.solroro.canvas.Model.DataModels.GalleryItemDataModel
import com.solroro.canvas.Model.DataModels.Project
import com.solroro.canvas.Model.DataModels.ProjectMetadata
import com.solroro.canvas.Model.ProjectCreationModel
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Fragment.ProjectCreationFragment

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class ProjectCreationPresenter(var v: ProjectCreationFragment,
                               var expObject: ExperienceFeedDataModel.Experience,
                               var imageId: String,
                               var imageUrl: String,
                               var outlineUrl: String,
                               var originalImageUrl: String,
                               var imageName: String) {

    internal var model = ProjectCreationModel()

    data class UploadImageDataModel(
            val url: String,
            val type: ProjectCreationModel.ImageType
    )

    init {
        // The check runs during construction, so the view may get showLoginFragment, destroy or
        // projectCreated before the constructor returns.
        checkLoginRequired()
    }

    private fun checkLoginRequired() {
        // Check if login required
        val productRequireLogin = AppConfig.getStringByPath("products/${expObject.product}/protected")?.toBoolean() == true
        val experienceRequireLogin = expObject.protected

        val isLoginRequired = productRequireLogin || experienceRequireLogin

        // An empty token means no user is logged in.
        if(AppConfig.token == "" && isLoginRequired) {
            // Show login fragment
            v.showLoginFragment()
        } else {
            onLoginFinish(AppConfig.token != "", isLoginRequired)
        }
    }

    fun onLoginFinish(isLoggedIn: Boolean, isProductProtected: Boolean? = null){
        // Logged-in users go on to the box check. Without login, a local project is made only when
        // protection is explicitly false; a call that leaves the flag at its null default destroys
        // the fragment.
        if(isLoggedIn || isProductProtected == false) {
            if (isLoggedIn) {
                checkBoxRequired()
            } else {
                createLocalProject()
            }
        } else {
            // Destroy fragment
            v.destroy()
        }
    }

    fun uploadImages(imageUrl: String, outlineUrl: String, originalImageUrl: String) {
        // The uploads run one after another in a single coroutine, in the order image, outline,
        // original, with empty URLs skipped, and the project is created only after all of them
        // finish.
        GlobalScope.launch {
            if(imageUrl != "") {
                uploadImage(UploadImageDataModel(imageUrl, ProjectCreationModel.ImageType.image))
            }
            if(outlineUrl != "") {
                uploadImage(UploadImageDataModel(outlineUrl, ProjectCreationModel.ImageType.outline))
            }
            if(originalImageUrl != "") {
                uploadImage(UploadImageDataModel(originalImageUrl, ProjectCreationModel.ImageType.original))
            }
            createProject(expObject)
        }
    }

    internal suspend fun uploadImage(imageData: UploadImageDataModel) {
        Log.v("upload_img", imageData.type.name)
        // Sends AppConfig.kitVersion, which setKitVersion fills in before onKitVersionSet leads
        // here.
        model.uploadImage(imageData.url, imageData.type, AppConfig.kitVersion)
    }

    fun createProject(expObject: ExperienceFeedDataModel.Experience) {
        model.createProject(expObject) { project ->
            v.projectCreated(project)
        }
    }

    fun createLocalProject() {
        // Offline projects get a random 20-character id and an empty slideshow id when the
        // experience has no params.
        val project = Project(
                id = Utils.getRandomString(20),
                name = imageName,
                product = expObject.product,
                image = GalleryItemDataModel(url = imageUrl, original = originalImageUrl, outline = outlineUrl),
                metadata = ProjectMetadata(serverProject = false),
                experience = Project.ProjectExperience(
                        name = expObject.name,
                        params = Project.ProjectExperienceParams(expObject.params?.experienceSlideshowId ?: ""),
                        imageType = expObject.imageType
                )
        )
        AppConfig.currentProject = project
        v.projectCreated(project)
    }

    fun checkBoxRequired() {
        // Check if product requires box
        val productRequireBox = AppConfig.getStringByPath("products/${expObject.product}/requiresBox")?.toBoolean()

        GlobalScope.launch {
            // Check event
            val event = async { model.checkEvent(expObject.product, AppConfig.eventCode)?.event }.await()
            val box = async { model.checkBoxes(expObject.product)?.boxes?.getOrNull(0) }.await()

            // Show box activation bool
            val showBoxActivation = productRequireBox == true && !(event != null && (event.product == "" || event.product == expObject.product))
            onCheckBoxFinish(box, showBoxActivation)
        }
    }

    internal fun onCheckBoxFinish(box: BoxData?, showBoxActivation: Boolean) {
        if(showBoxActivation) {
            // Only the first returned box is used; if there is none, the user must activate one.
            if(box == null) {
                // Show box activation fragment
                v.showBoxActivationFragment()
            } else {
                AppConfig.currentBox = box
                setKitVersion(box.kitVersion)
            }
        } else {
            setKitVersion()
        }
    }

    fun onBoxActivationFinish(isSuccess: Boolean) {
        if(isSuccess) {
            // Set kit version
            setKitVersion(AppConfig.currentBox?.kitVersion)
        } else {
            // Destroy fragment
            v.destroy()
        }
    }

    fun setKitVersion(kitVersion: String? = null) {
        // An empty kit version falls back to the product's configured one
        AppConfig.kitVersion = kitVersion?.takeIf { it != "" } ?: AppConfig.getStringByPath("products/${expObject.product}/kitVersion") ?: ""
        onKitVersionSet()
    }

    fun onKitVersionSet() {
        // Show loading circle
        v.showLoading()

        // A known imageId skips the uploads and is passed to the model before the project is
        // created.
        if(imageId == "") {
            uploadImages(imageUrl, outlineUrl, originalImageUrl)
        } else {
            model.setImageId(imageId)
            createProject(expObject)
        }
    }
}
