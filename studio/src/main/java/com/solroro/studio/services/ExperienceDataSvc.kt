/*
 * Loads experiences through a cache that sits in front of the API, and registers the device or
 * user for experience notifications. getExperience checks cacheSvc first and calls apiSvc only on
 * a miss, then saves the result with 300. updateCachedExperience only refreshes an entry that is
 * already cached, so it never adds new ones. subscribeToExpNotification reads the current user and
 * FCM token, then posts a subscription, printing and swallowing every failure.
 */
package com.solroro.studio.services

import com.solroro.studio.models.domain.ExperienceDomainModel
import com.solroro.studio.models.id.ExperienceId
import com.solroro.studio.models.server.SubscribeToExpNotificationRequestBody
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.services.auth.AuthenticationSvc
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@Suppress("KDocMissingDocumentation")
class ExperienceDataSvc : KoinComponent {

    private val apiSvc: APISvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val notificationsSvc: NotificationsSvc by inject()
    private val authenticationSvc: AuthenticationSvc by inject()

    /**
     * Uncached experiences are left alone, so a later getExperience for that id still goes to the
     * API.
     */
    fun updateCachedExperience(experience: ExperienceDomainModel) {
        if (cacheSvc.getData(experience.id, ExperienceDomainModel::class.java) != null) {
            cacheSvc.saveData(experience, 300)
        }
    }

    suspend fun getExperience(id: ExperienceId): ExperienceDomainModel {
        try {
            val cachedData = cacheSvc.getData(id, ExperienceDomainModel::class.java)
            if (cachedData != null) {
                return cachedData
            }

            // A null body makes the !! throw, and the generic catch below turns that into
            // GetExperienceException carrying the id.
            val canonicalModel = apiSvc.api
                .getExperience(id.rawValue)
                .body()
                ?.toModel()!!

            cacheSvc.saveData(canonicalModel, 300)

            return canonicalModel
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Exception) {
            throw GetExperienceException("Failed getExperience($id)", e)
        }
    }

    suspend fun subscribeToExpNotification(expId: ExperienceId) {
        val response = try {
            val userId = authenticationSvc.currentUserDomainModel?.id
            val fcmToken = notificationsSvc.getLastFCMToken()

            // No fcm token no user id
            if (userId == null && fcmToken == "") {
                return
            }

            // With a signed-in user only userId is sent and fcmToken is null; the token is sent
            // only when there is no user.
            val bodyData = SubscribeToExpNotificationRequestBody(
                notificationToken = fcmToken.takeIf { userId == null },
                user = userId,
            )

            apiSvc.api.subscribeToExpNotification(expId.rawValue, bodyData)
        }
        catch (e: CancellationException) {
            throw e
        }
        catch (e: Throwable) {
            e.printStackTrace()
            APIResponse<Unit>(null, null, 0)
            return
        }

        // The wrapped response is built but not handed back to the caller
        val code = response.code()
        if (response.isSuccessful) {
            APIResponse(response.body(), null, code)
        }
        else {
            // A missing error body, or one that does not decode as ResponseError JSON, falls to
            // the catch and yields a response holding only the status code.
            try {
                val errorBody = response.errorBody()!!.string()
                APIResponse<Unit>(null, Json.decodeFromString(ResponseError.serializer(), errorBody), code)
            }
            catch (e: Exception) {
                APIResponse<Unit>(null, null, code)
            }
        }
    }

    class GetExperienceException(message: String, reason: Exception) : Exception(message, reason)
}
