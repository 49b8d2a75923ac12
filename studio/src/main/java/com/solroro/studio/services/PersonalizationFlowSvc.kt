/*
 * Runs the profile personalization flow. start opens the screen and stores a completion callback.
 * Avatar picks are kept in a Compose state holding a URI, plus an optional preset id. saveUser
 * sends the username with a preset id, a downscaled JPEG of a picked image, or no avatar, and on
 * success replaces the authenticated user model. Every server call is wrapped in an APIResponse: a
 * thrown exception becomes code 0 with no result or error, and a failed response's body is decoded
 * as a ResponseError. These are then mapped to small result enums. The avatar catalogue is
 * downloaded from a configured URL once and kept in memory.
 */
package com.solroro.studio.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.models.domain.PersonalizationAvatarDomainModel
import com.solroro.studio.models.server.CheckUserNameResponseServerModel
import com.solroro.studio.models.server.LoginResponseServerModel
import com.solroro.studio.models.server.PersonalizationAvatarsResponseServerModel
import com.solroro.studio.models.server.SaveProfileResponseServerModel
import com.solroro.studio.services.analytics.AnalyticsSvc
import com.solroro.studio.services.analytics.CPXAnalyticsEvent
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.services.auth.AuthenticationSvc
import com.solroro.studio.utils.downScale
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File

class PersonalizationFlowSvc : KoinComponent {
    private val httpSvc: HTTPSvc by inject()
    private val appConfigSvc: AppConfigSvc by inject()
    private val navigationSvc: NavigationSvc by inject()
    private val apiSvc: APISvc by inject()
    private val bitmapSvc: BitmapSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()
    private val analyticsSvc: AnalyticsSvc by inject()

    /**
     * Target size handed to downScale before a picked image is uploaded; it does not apply to
     * preset avatars.
     */
    private val dstAvatarSize = 500

    /**
     * Compose state, so the screen recomposes when it changes. It starts from the stored avatar
     * and is null when there is no current user.
     */
    val selectedAvatarUri = mutableStateOf(authenticationSvc.currentUserDomainModel?.avatar)
    /**
     * Non-null only after a preset is picked through updateSelectedAvatar. In saveUser and
     * logAnalyticsOnSave it takes precedence over selectedAvatarUri.
     */
    private var selectedAvatarId: String? = null

    /**
     * Restores the preview to the stored avatar so a cancelled earlier session does not carry
     * over; the preset id is cleared as well.
     */
    fun reset() {
        selectedAvatarUri.value = authenticationSvc.currentUserDomainModel?.avatar
        selectedAvatarId = null
    }

    /**
     * Set by start and run by onSuccess, which clears it afterwards, so a second onSuccess does
     * not run the same callback again.
     */
    private var onEnd: (() -> Unit)? = null

    /**
     * reset runs before navigate, so the screen opens with the stored avatar and no leftover
     * preset id.
     */
    fun start(endAction: () -> Unit) {
        reset()
        this.onEnd = endAction
        navigationSvc.navigate(ScreenRoute.Personalization.createDestination())
    }

    /**
     * Pops the personalization destination first, then runs the stored callback.
     */
    fun onSuccess() {
        navigationSvc.pop(ScreenRoute.Personalization.createDestination(), true)
        onEnd?.invoke()
        onEnd = null
    }

    /**
     * Because id defaults to null, picking a custom image clears any earlier preset, and the URI
     * alone then decides the upload path in saveUser.
     */
    fun updateSelectedAvatar(uri: Uri?, id: String? = null) {
        selectedAvatarUri.value = uri
        selectedAvatarId = id
        navigationSvc.pop(ScreenRoute.Personalization.createDestination(), false)
    }

    /**
     * Thrown by getAvatars when the app config has no avatars URL.
     */
    class MissingAppConfigAvatarsUrl : Exception()

    /**
     * Filled only after a download and decode succeed. If either fails, the exception propagates
     * and the next call tries again. An empty list is still cached because it is non-null.
     */
    private var cachedAvatars: List<PersonalizationAvatarDomainModel>? = null
    suspend fun getAvatars(): List<PersonalizationAvatarDomainModel> {
        cachedAvatars?.let { return it }
        val url = appConfigSvc.avatarsUrl() ?: throw MissingAppConfigAvatarsUrl()
        val response = httpSvc.downloadAndDecodeJson<PersonalizationAvatarsResponseServerModel>(url)
        return response.avatars.map { PersonalizationAvatarDomainModel(it) }.also {
            cachedAvatars = it
        }
    }

    enum class UsernameAvailability {
        Available,
        Unavailable,
        Invalid,
        UnknownError
    }

    /**
     * The result is one of four outcomes. For example, a 200 response with available=false gives
     * Unavailable. An error body whose code is INVALID_USERNAME gives Invalid. A network exception
     * (code 0) gives UnknownError.
     */
    suspend fun checkUsernameAvailability(username: String): UsernameAvailability {
        // The server denies usernames if they're already taken, but if the authenticated user owns the username, we should allow them to save it.
        val currentUser = authenticationSvc.currentUserDomainModel
        if (currentUser?.username == username) { return UsernameAvailability.Available }

        // The labeled return@run ends only this block, so a thrown request falls through to the
        // mapping below as a response with neither result nor error.
        val response: APIResponse<CheckUserNameResponseServerModel> = run {
            val serverResponse = try {
                apiSvc.api.checkUsernameAvailability(username)
            } catch (e: Throwable) {
                e.printStackTrace()
                return@run APIResponse(null, null, 0)
            }
            val code = serverResponse.code()
            if (serverResponse.isSuccessful) {
                APIResponse(serverResponse.body(), null, code)
            } else {
                // Failed requests carry a JSON error description in the body
                try {
                    // A null error body makes the !! throw, which the catch below treats like an
                    // undecodable body: only the status code is kept.
                    APIResponse(null, Json.decodeFromString(ResponseError.serializer(), serverResponse.errorBody()!!.string()), code)
                } catch (e: Exception) {
                    APIResponse(null, null, code)
                }
            }
        }
        val serverIsUsernameAvailable = response.result
        return if (serverIsUsernameAvailable != null) {
            if (serverIsUsernameAvailable.available) { UsernameAvailability.Available } else { UsernameAvailability.Unavailable }
        } else if (response.error?.code == "INVALID_USERNAME") {
            UsernameAvailability.Invalid
        } else {
            UsernameAvailability.UnknownError
        }
    }

    fun logAnalyticsOnSave() {
        val currentAvatar = authenticationSvc.currentUserDomainModel?.avatar
        val selectedAvatarUri = this.selectedAvatarUri.value
        // A preset id is logged as-is. Otherwise "custom" is logged when the picked URI differs
        // from the stored avatar. Otherwise an empty label is logged, for example when the user
        // saves only a new username.
        val selectedAvatarPresetId = this.selectedAvatarId ?: if (selectedAvatarUri != null && selectedAvatarUri != currentAvatar) { "custom" } else { "" }
        analyticsSvc.log(CPXAnalyticsEvent.screen_personalization.btn_save_profile(selectedAvatarPresetId))
    }

    enum class SaveProfileResult {
        Success,
        InvalidUsername,
        Duplicate,
        UnknownError
    }
    suspend fun saveUser(username: String): SaveProfileResult {
        val currentAvatar = authenticationSvc.currentUserDomainModel?.avatar
        val selectedAvatarUri = this.selectedAvatarUri.value
        val selectedAvatarPresetId = selectedAvatarId
        // The order of the cases matters. If a preset id is set, the preset is sent even when a
        // URI is also set. A URI equal to the stored avatar sends only the username, so the
        // current image is not uploaded again.
        val response: APIResponse<SaveProfileResponseServerModel> = when {
            selectedAvatarPresetId != null -> saveUserProfile(username, selectedAvatarPresetId)
            selectedAvatarUri != null && selectedAvatarUri != currentAvatar -> saveUserProfile(username, selectedAvatarUri)
            else -> saveUserProfile(username)
        }
        // Error codes are checked before the result. A successful status whose body has no user
        // still ends as UnknownError, and the authenticated model is then left unchanged.
        return if (response.error?.code == "INVALID_USERNAME") {
            SaveProfileResult.InvalidUsername
        } else if (response.error?.code == "DUPLICATE") {
            SaveProfileResult.Duplicate
        } else {
            val user: LoginResponseServerModel.UserServerModel? = response.result?.user
            if (user != null) {
                authenticationSvc.updateUserModel(user)
                SaveProfileResult.Success
            } else {
                SaveProfileResult.UnknownError
            }
        }
    }

    /**
     * Used when the avatar is unchanged; only the username is sent.
     */
    private suspend fun saveUserProfile(username: String): APIResponse<SaveProfileResponseServerModel> {
        val response = try {
            apiSvc.api.saveProfile(username)
        } catch (e: Throwable) {
            e.printStackTrace()
            return APIResponse(null, null, 0)
        }
        val code = response.code()
        return if (response.isSuccessful) {
            APIResponse(response.body(), null, code)
        } else {
            // Failed requests carry a JSON error description in the body
            try {
                APIResponse(null, Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string()), code)
            } catch (e: Exception) {
                APIResponse(null, null, code)
            }
        }
    }

    /**
     * Sends the preset id picked from the avatar catalogue in place of an image.
     */
    private suspend fun saveUserProfile(username: String, avatarPreset: String): APIResponse<SaveProfileResponseServerModel> {
        val response = try {
            apiSvc.api.saveProfile(username, avatarPreset)
        } catch (e: Throwable) {
            e.printStackTrace()
            return APIResponse(null, null, 0)
        }
        val code = response.code()
        return if (response.isSuccessful) {
            APIResponse(response.body(), null, code)
        } else {
            // Failed requests carry a JSON error description in the body
            try {
                APIResponse(null, Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string()), code)
            } catch (e: Exception) {
                APIResponse(null, null, code)
            }
        }
    }

    private suspend fun saveUserProfile(username: String, avatarUri: Uri): APIResponse<SaveProfileResponseServerModel> {
        // The URI's path is read as a local file path.
        val file = File(avatarUri.path ?: "")
        // The picked image is decoded, downscaled, and re-encoded as JPEG at quality 80 into the
        // cache under the original file name. Errors in this step happen outside the try below, so
        // they reach the caller of saveUser.
        val scaledBitmap = BitmapFactory.decodeFile(file.absolutePath).downScale(dstAvatarSize)
        val tmpAvatarFile = bitmapSvc.saveBitmap(scaledBitmap, filename = file.name, format = Bitmap.CompressFormat.JPEG, quality = 80, fileLocation = BitmapSvc.FileLocation.Cache)
        val fileRequestBody = tmpAvatarFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
        // The form field is named avatar, and the temporary file's name is used as the upload file
        // name.
        val fileMultiPart = MultipartBody.Part.createFormData("avatar", tmpAvatarFile.name, fileRequestBody)

        // Responses are handled the same way as in the other two overloads: an exception gives
        // code 0, and a failure body is decoded as a ResponseError when possible.
        val response = try {
            apiSvc.api.saveProfile(username, fileMultiPart)
        } catch (e: Throwable) {
            e.printStackTrace()
            return APIResponse(null, null, 0)
        }
        val code = response.code()
        return if (response.isSuccessful) {
            APIResponse(response.body(), null, code)
        } else {
            // Failed requests carry a JSON error description in the body
            try {
                APIResponse(null, Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string()), code)
            } catch (e: Exception) {
                APIResponse(null, null, code)
            }
        }
    }
}
