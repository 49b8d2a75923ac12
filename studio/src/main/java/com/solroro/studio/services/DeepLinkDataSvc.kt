/*
 * Asks the configured tiny-links host to generate a short link for an experience and returns it as
 * a Uri, or null. APISvc and AppConfigSvc come from Koin injection. The raw Retrofit Response is
 * first folded into an APIResponse, and only its result is read afterwards, so a thrown call, a
 * non-success status or a missing url field all end in null.
 */
package com.solroro.studio.services

import android.net.Uri
import com.solroro.studio.models.server.GenerateDeepLinkRequestModel
import com.solroro.studio.models.server.GenerateDeepLinkResponseServerModel
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.services.api.ResponseError
import com.solroro.studio.utils.toNullableUri
import kotlinx.serialization.json.Json
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response

class DeepLinkDataSvc : KoinComponent {

    val apiSvc: APISvc by inject()
    val appConfigSvc: AppConfigSvc by inject()

    suspend fun getExperienceDeepLink(id: String): Uri? {

        val host = appConfigSvc.tinyLinksBaseUrl
        // The host is read on every call, so a changed tinyLinksBaseUrl takes effect on the next
        // request.
        val url = "https://${host}/link/generate"

        val response: Response<GenerateDeepLinkResponseServerModel>? = try {
            apiSvc.api.generateDeepLink(
                url, GenerateDeepLinkRequestModel(
                    "Experience", id
                )
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        val res: APIResponse<GenerateDeepLinkResponseServerModel> = when {
            // A thrown call leaves response null and becomes a result-less APIResponse with status
            // code 0.
            response == null -> APIResponse(null, null, 0)
            response.isSuccessful -> APIResponse(response.body(), null, response.code())
            else -> try {
                // A failed call carries a serialized ResponseError in its error body
                val error = Json.decodeFromString(ResponseError.serializer(), response.errorBody()!!.string())
                APIResponse(null, error, response.code())
            } catch (e: Exception) {
                APIResponse(null, null, response.code())
            }
        }

        // Any APIResponse without a result, whether from an error or an empty body, returns null
        // here.
        val deepLinkRes = res.result ?: return null
        return deepLinkRes.url?.toNullableUri()

    }

}
