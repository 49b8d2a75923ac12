/*
 * Starts, stops and resumes a creation project on the server and keeps the current project as a
 * JSON string in local data. `startCreation` either fetches a session video for guests or starts
 * and saves a server project for logged-in users, then routes to a popup or the creation screen.
 * `stopProject`, `resumeProject`, `uploadPPImage` and the gallery path of
 * `updateImageProjectionAndSurface` all read that stored project first and do nothing when none is
 * stored. Gallery image edits reach the server through one shared main-thread timer, so rapid
 * edits collapse into a single request. Photo uploads track their state in the photo store, moving
 * from NotUploaded to Uploading and then to Uploaded or back to NotUploaded.
 */
package com.solroro.studio.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.solroro.studio.components.arCameraView.AROutlineLayer
import com.solroro.studio.components.artworkSelectorView.ArtworkType
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.domain.ProjectDomainModel
import com.solroro.studio.models.domain.SessionVideoDomainModel
import com.solroro.studio.models.id.EventId
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.id.ExperienceSessionId
import com.solroro.studio.models.server.ProjectServerModel
import com.solroro.studio.models.server.SessionVideoServerModel
import com.solroro.studio.screens.creation.model.CreationNavParams
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.downScale
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Every dependency is resolved lazily through Koin on first use, so this class needs a running
 * Koin container before any method is called.
 */
class ProjectSvc : KoinComponent {
    private val apiSvc: APISvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val photoImagesDataSvc: PhotoImagesDataSvc by inject()
    private val textImagesDataSvc: TextImagesDataSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val bitmapSvc: BitmapSvc by inject()
    private val navigationSvc: NavigationSvc by inject()

    /**
     * Serialized as the body of the start-project request; `metadata` stays null when no event id
     * was given.
     */
    @Serializable
    class StartProjectRequestModel(
        val experience: ExperienceId,
        val creationSessionId: ExperienceSessionId,
        val metadata: EventMetadata? = null
    )

    @Serializable
    class EventMetadata(
        val event: EventId
    )

    /**
     * Sent only when a projection is supplied; `updateImage` otherwise calls the overload without
     * a body.
     */
    @Serializable
    class UpdateImageRequestModel(
        val projection: ProjectServerModel.ImageTransformation
    )

    /**
     * `error` holds a server error code, "no session id" when the experience has no sessions, or
     * an empty string when no code is available.
     */
    class SessionVideoResult(val video: SessionVideoDomainModel?, val error: String)
    class StartProjectResult(val project: ProjectDomainModel?, val error: String)

    /**
     * Target size handed to `downScale` before the photo is re-encoded for upload.
     */
    private val dstPhotoSize = 500
    /**
     * A single handler shared by all gallery updates, so clearing its callbacks cancels whatever
     * update is still pending.
     */
    private val updateImageTimer = Handler(Looper.getMainLooper())
    /**
     * 10000 ms, so a gallery update is sent 10 seconds after the last change unless forced.
     */
    private val updateImageTimeOut = 10000L

    suspend fun startCreation(
        experience: ExperienceDomainModel,
        eventId: String?,
        navParams: CreationNavParams,
        onError: suspend (String) -> Unit
    ) {
        // Holds the video Uri and the start position; null means the request failed and `onError`
        // has already been called.
        val videoResult: Pair<Uri, Long>?

        if (!authenticationSvc.isUserLoggedIn()) {
            // Guests get the first session's video without creating a project, so playback always
            // starts at position 0.
            val result: SessionVideoResult = getSessionVideo(experience)
            val video = result.video?.url
            if (video == null) {
                videoResult = null
                onError(result.error)
            } else {
                videoResult = Pair(video, 0L)
            }
        } else {
            // For logged-in users this also saves the returned project locally, which later stop,
            // resume and image calls depend on.
            val result: StartProjectResult = startProject(experience, eventId)
            val video = result.project?.currentSession?.video
            val project = result.project
            val session = project?.currentSession
            // All three must be present; a missing session or video is reported with whatever
            // error code the start call returned, often an empty string.
            if (video == null || project == null || session == null) {
                videoResult = null
                onError(result.error)
            } else {
                videoResult = Pair(session.video, session.position)
            }
        }

        if (videoResult == null) {
            return
        }

        navParams.videoUrl = videoResult.first
        navParams.currentVideoPosition = videoResult.second

        // The popups are shown in a fixed order on later calls: the pre-creation popup first, then
        // the smart-trace popup, then the creation screen.
        val isPreCreationPopupShowed = localDataSvc.getBoolean(LocalDataKey.PreCreationPopupShowed)
        val isSmartTraceOnPopupShowed = localDataSvc.getBoolean(LocalDataKey.SmartTraceOnPopupShowed)

        // For example, if the pre-creation flag is false the user goes to that popup whatever the
        // smart-trace flag says, and the session count is not incremented.
        if (!isPreCreationPopupShowed) {
            navigationSvc.navigate(ScreenRoute.PreCreationPopup, navParams, NavigationTransition.SlideHorizontally)
        } else if (!isSmartTraceOnPopupShowed) {
            navigationSvc.navigate(ScreenRoute.SmartTraceOnPopup, navParams, NavigationTransition.SlideHorizontally)
        } else {
            incrementCreationSessionsCount()
            navigationSvc.navigate(ScreenRoute.Creation, navParams, NavigationTransition.SlideHorizontally)
        }
    }

    /**
     * The count only grows when navigation goes straight to the creation screen.
     */
    fun incrementCreationSessionsCount() {
        val count = localDataSvc.getInt(LocalDataKey.CreationSessionsCount)
        // Caps the stored count at 5; a count of 4 becomes 5, while a count of 5 stays 5.
        if (count >= 5) return
        localDataSvc.saveInt(LocalDataKey.CreationSessionsCount, count + 1)
    }

    private suspend fun getSessionVideo(experience: ExperienceDomainModel): SessionVideoResult {
        // Only the first session is used; an experience with no sessions fails at once without any
        // network call.
        val sessionId = experience.sessions.firstOrNull()?.id
            ?: return SessionVideoResult(null, "no session id")

        // Maps the call into one `APIResponse`: a successful body, a success with no body, a
        // parsed server error, or code 0 when the call itself throws.
        val result: APIResponse<SessionVideoServerModel> = try {
            val response = apiSvc.api.getExperienceSessionVideo(experience.id.rawValue, sessionId.rawValue)
            val errorCode = response.code()
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null) APIResponse(result = result, error = null, code = errorCode)
                else APIResponse(result = null, error = null, code = errorCode)
            } else {
                try {
                    // A missing or unparseable error body throws here and is caught below, so the
                    // result has the HTTP code but no error code.
                    val responseError = Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string())
                    APIResponse(result = null, error = responseError, code = errorCode)
                } catch (ex: Exception) {
                    APIResponse(result = null, error = null, code = errorCode)
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            APIResponse(result = null, error = null, code = 0)
        }

        // The video model is built only from a successful body; the error string falls back to ""
        // when the server gave no parsable code.
        return SessionVideoResult(result.result?.toModel(), result.error?.code ?: "")
    }

    private suspend fun startProject(experience: ExperienceDomainModel, eventId: String?): StartProjectResult {
        val sessionId = experience.sessions.firstOrNull()?.id
            ?: return StartProjectResult(null, "no session id")

        // A non-null event id is wrapped as request metadata; a null one sends no metadata.
        val metadata = if (eventId != null) EventMetadata(EventId(eventId)) else null
        val requestModel = StartProjectRequestModel(experience.id, sessionId, metadata)

        val result: APIResponse<ProjectServerModel> = try {
            val response = apiSvc.api.startProject(requestModel)
            val errorCode = response.code()
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null) APIResponse(result = result, error = null, code = errorCode)
                else APIResponse(result = null, error = null, code = errorCode)
            } else {
                try {
                    val responseError = Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string())
                    APIResponse(result = null, error = responseError, code = errorCode)
                } catch (ex: Exception) {
                    APIResponse(result = null, error = null, code = errorCode)
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            APIResponse(result = null, error = null, code = 0)
        }

        // A successful start is saved before the result is returned, so `getCurrentProject` sees
        // it straight away.
        val projectResponse = result.result
        if (projectResponse != null) {
            saveProject(projectResponse.project)
            return StartProjectResult(projectResponse.toModel(), "")
        }

        val errorResponse = result.error
        // Without a body, the server's error code is passed on, or an empty string when none could
        // be parsed.
        return if (errorResponse != null) StartProjectResult(null, errorResponse.code)
        else StartProjectResult(null, "")
    }

    /**
     * Returns without a request when no project is stored; the response is turned into an
     * `APIResponse` but nothing else is done with it.
     */
    suspend fun stopProject(position: Long, completed: Boolean) {
        val project = getCurrentProject() ?: return

        // The server expects the position in seconds
        val result: APIResponse<JsonObject> = try {
            // Integer division truncates, so a position of 90500 ms is sent as 90.
            val response = apiSvc.api.stopProject(project.id.rawValue, position / 1000, completed)
            val errorCode = response.code()
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null) APIResponse(result = result, error = null, code = errorCode)
                else APIResponse(result = null, error = null, code = errorCode)
            } else {
                try {
                    val responseError = Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string())
                    APIResponse(result = null, error = responseError, code = errorCode)
                } catch (ex: Exception) {
                    APIResponse(result = null, error = null, code = errorCode)
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            APIResponse(result = null, error = null, code = 0)
        }
    }

    /**
     * Like `stopProject`, this needs a stored project and leaves local state unchanged whatever
     * the server answers.
     */
    suspend fun resumeProject(isLive: Boolean) {
        val project = getCurrentProject() ?: return

        val result: APIResponse<JsonObject> = try {
            val response = apiSvc.api.resumeProject(project.id.rawValue, isLive)
            val errorCode = response.code()
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null) APIResponse(result = result, error = null, code = errorCode)
                else APIResponse(result = null, error = null, code = errorCode)
            } else {
                try {
                    val responseError = Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string())
                    APIResponse(result = null, error = responseError, code = errorCode)
                } catch (ex: Exception) {
                    APIResponse(result = null, error = null, code = errorCode)
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            APIResponse(result = null, error = null, code = 0)
        }
    }

    /**
     * Sends the image update with neither a projection nor a surface.
     */
    suspend fun updateImage(imageId: String) {
        updateImage(imageId, null, null)
    }

    /**
     * A stored project is required even for photo and text images, which are updated only in their
     * local stores; a null or any other artwork type does nothing.
     */
    fun updateImageProjectionAndSurface(coroutineScope: CoroutineScope, imageId: String, artworkType: ArtworkType?, projection: ProjectDomainModel.ImageTransformation? = null, surface: AROutlineLayer.Size? = null, force: Boolean = false) {
        getCurrentProject() ?: return
        when (artworkType) {
            ArtworkType.Photo -> {
                photoImagesDataSvc.updateImageTransformation(imageId, projection)
                photoImagesDataSvc.updateImageSurface(imageId, surface)
            }
            ArtworkType.Text -> {
                textImagesDataSvc.updateImageTransformation(imageId, projection)
                textImagesDataSvc.updateImageSurface(imageId, surface)
            }
            ArtworkType.Gallery -> {
                // Gallery changes are sent to the server after a delay, unless forced
                updateImageTimer.removeCallbacksAndMessages(null)
                if (force) {
                    coroutineScope.launch {
                        updateImage(imageId, projection, surface)
                    }
                    return
                }
                // For example, three changes made 2 seconds apart send only the third one, about
                // 10 seconds after it was made; the launch then runs in the caller's scope.
                updateImageTimer.postDelayed( {
                    coroutineScope.launch {
                        updateImage(imageId, projection, surface)
                    }
                }, updateImageTimeOut)
            }
            else -> {
            }
        }
    }

    /**
     * Uploads a saved photo with its filter settings and records the outcome as the item's upload
     * status.
     */
    suspend fun uploadPPImage(savedItemId: String?) {
        // Declared outside the try so the catch block can reset the status once it has been set to
        // Uploading.
        var uploadingConfiguration: PhotoImagesDataSvc.PhotoItemConfiguration? = null
        try {
            val project = getCurrentProject() ?: return
            // Missing ids and guest users skip the upload without touching the item's status.
            if (savedItemId == null) return
            if (!authenticationSvc.isUserLoggedIn()) return

            // A failed cast throws before the status is changed, so the catch block only logs it.
            val savedItem = photoImagesDataSvc.getArtworkImageWithId(savedItemId) as PhotoImagesDataSvc.SavedPhotoItem

            val configuration = savedItem.configuration as PhotoImagesDataSvc.PhotoItemConfiguration
            // Only items still marked NotUploaded go on, so an item already Uploading or Uploaded
            // is never sent twice.
            if (configuration.serverStatus != PhotoImagesDataSvc.UploadStatus.NotUploaded) return
            // The Uploading status is stored before the network call, so a second call made
            // meanwhile stops at the check above.
            configuration.serverStatus = PhotoImagesDataSvc.UploadStatus.Uploading
            photoImagesDataSvc.updateItemConfiguration(savedItemId, configuration)
            uploadingConfiguration = configuration

            val photo = savedItem.artworkImage.photo
            val imagePath = photo?.path ?: ""

            val file = File(imagePath)
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            val uploadBitmap = bitmap.downScale(dstPhotoSize)
            // The downscaled image is re-encoded as JPEG at quality 80 into the cache, under the
            // original file name.
            val outputFile = bitmapSvc.saveBitmap(uploadBitmap, null, file.name, Bitmap.CompressFormat.JPEG, 80, BitmapSvc.FileLocation.Cache)
            val requestFile = outputFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            // Each filter value is sent as its own text part of the multipart request.
            val blacknessBody = configuration.filter.blackness.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
            val contoursBody = configuration.filter.contours.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
            val lineWidthBody = configuration.filter.lineWidth.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
            val detailBody = configuration.filter.details.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
            val despeckleBody = configuration.filter.despeckle.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
            val blurBody = configuration.filter.blur.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
            // Only the first spot level is sent; an empty list throws here, and the catch block
            // resets the status to NotUploaded.
            val spotLevelPercentBody = configuration.filter.spotLevels[0].toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
            // The image goes in the multipart part named "pp", next to the filter parts.
            val body = MultipartBody.Part.createFormData("pp", outputFile.name, requestFile)

            // A thrown network error becomes a null response and is then treated as code 0 with no
            // result.
            val response = try {
                apiSvc.api.uploadPPImage(project.id.rawValue, blacknessBody, contoursBody, lineWidthBody, detailBody, despeckleBody, blurBody, spotLevelPercentBody, body)
            } catch (ex: Throwable) {
                ex.printStackTrace()
                null
            }
            val apiResponse: APIResponse<Any> = if (response == null) {
                APIResponse(null, null, code = 0)
            } else {
                val errorCode = response.code()
                if (response.isSuccessful) {
                    val result = response.body()
                    if (result != null) APIResponse(result = result, error = null, code = errorCode) else APIResponse(result = null, error = null, code = errorCode)
                } else {
                    try {
                        val responseError = Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string())
                        APIResponse(result = null, error = responseError, code = errorCode)
                    } catch (ex: Exception) {
                        APIResponse(result = null, error = null, code = errorCode)
                    }
                }
            }
            // The item is marked Uploaded only when there is no error and a body came back; every
            // other outcome returns it to NotUploaded so a later call can retry.
            if (apiResponse.error == null) {
                if (apiResponse.result != null) {
                    configuration.serverStatus = PhotoImagesDataSvc.UploadStatus.Uploaded
                    photoImagesDataSvc.updateItemConfiguration(savedItemId, configuration)
                } else {
                    configuration.serverStatus = PhotoImagesDataSvc.UploadStatus.NotUploaded
                    photoImagesDataSvc.updateItemConfiguration(savedItemId, configuration)
                }
            } else {
                configuration.serverStatus = PhotoImagesDataSvc.UploadStatus.NotUploaded
                photoImagesDataSvc.updateItemConfiguration(savedItemId, configuration)
            }
        } catch (ex: Exception) {
            // Any exception is reported to Crashlytics, and an item left at Uploading is set back
            // to NotUploaded so it is not stuck there.
            FirebaseCrashlytics.getInstance().recordException(ex)
            ex.printStackTrace()
            if (uploadingConfiguration != null && savedItemId != null) {
                uploadingConfiguration.serverStatus = PhotoImagesDataSvc.UploadStatus.NotUploaded
                photoImagesDataSvc.updateItemConfiguration(savedItemId, uploadingConfiguration)
            }
        }
    }

    /**
     * Reads the project saved by `saveProject`; an empty string gives null without parsing.
     */
    fun getCurrentProject(): ProjectDomainModel? {
        val projectString = localDataSvc.getString(LocalDataKey.CurrentProject)

        val projectServer: ProjectServerModel.Project? = if (projectString != "") {
            try {
                // The nullable serializer turns a stored JSON null into no project; a null stored
                // string or bad JSON throws here and is caught, also giving null.
                Json.decodeFromString(ProjectServerModel.Project.serializer().nullable, projectString!!)
            } catch(ex: Exception) {
                ex.printStackTrace()
                null
            }
        } else null

        return projectServer?.toModel()
    }

    /**
     * Overwrites any earlier project, so only one current project is kept at a time.
     */
    private fun saveProject(project: ProjectServerModel.Project) {
        localDataSvc.saveString(LocalDataKey.CurrentProject, Json.encodeToString(ProjectServerModel.Project.serializer(), project))
    }

    /**
     * Picks the request overload by whether a projection is present, and sends the surface as its
     * enum name or null.
     */
    private suspend fun updateImage(imageId: String, projection: ProjectDomainModel.ImageTransformation?, surface: AROutlineLayer.Size?) {
        val project = getCurrentProject() ?: return
        val requestModel = if (projection == null) null else UpdateImageRequestModel(projection.serverModel)
        val surfaceString = surface?.name

        val result: APIResponse<ProjectServerModel> = try {
            val response = if (requestModel == null) apiSvc.api.updateProjectImage(project.id.rawValue, imageId, surfaceString) else apiSvc.api.updateProjectImage(project.id.rawValue, imageId, surfaceString, requestModel)
            val errorCode = response.code()
            if (response.isSuccessful) {
                val result = response.body()
                if (result != null) APIResponse(result = result, error = null, code = errorCode)
                else APIResponse(result = null, error = null, code = errorCode)
            } else {
                try {
                    val responseError = Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string())
                    APIResponse(result = null, error = responseError, code = errorCode)
                } catch (ex: Exception) {
                    APIResponse(result = null, error = null, code = errorCode)
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            APIResponse(result = null, error = null, code = 0)
        }

        // The project the server returns replaces the stored one, so later calls see the updated
        // image data; a failed call leaves the stored project unchanged.
        result.result?.apply {
            if (result.error == null) {
                saveProject(this.project)
            }
        }
    }
}
