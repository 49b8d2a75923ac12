/*
 * Wraps the space API endpoints: feeds, single posts, root posts and comments are read, image
 * posts and comments are created, and posts and comments are deleted. Most methods run their
 * request through apiSvc.safeApiCall, map any server result to a domain model with toModel, and
 * return null or false when nothing usable comes back. getFeed instead calls the API directly
 * inside its own try/catch. Video posting is split in two: getUploadVideoPermission returns the
 * server's permission response, and uploadVideoToSpacePost sends the file to a caller-supplied URL
 * with caller-supplied form fields.
 */
package com.solroro.studio.services

import android.graphics.Bitmap
import android.net.Uri

import androidx.core.net.toFile

import com.solroro.studio.components.space.model.SpaceScreenHost
import com.solroro.studio.models.domain.SpaceCommentsDomainModel
import com.solroro.studio.models.domain.SpaceFeedDomainModel
import com.solroro.studio.models.domain.SpacePostDomainModel
import com.solroro.studio.models.server.RequestSpacePostVideoUploadPermissionBody
import com.solroro.studio.models.server.SpacePostVideoUploadPermissionResponseServerModel
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.utils.ImageUploadCallback
import com.solroro.studio.utils.ProgressRequestBody

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SpaceDataSvc : KoinComponent {
    private val apiSvc by inject<APISvc>()
    private val bitmapSvc by inject<BitmapSvc>()

    suspend fun getFeed(
        spaceId: String?,
        nextCursor: String? = null,
        host: SpaceScreenHost?,
        spaceAuthorUserId: String? = null
    ): SpaceFeedDomainModel? =
        try {
            // A null host leaves both flags false, so it takes the single-space branch below.
            val isHomeApi = host == SpaceScreenHost.Home
            val isParentSpaceApi = host == SpaceScreenHost.ParentSpaces

            // Home shows the featured feed, parent spaces the author's feed, anything else a single space's feed
            val feedServerModel = when {
                isHomeApi -> apiSvc.api.getFeaturedSpaceFeed(nextCursor = nextCursor)

                isParentSpaceApi -> {
                    // With no author id no request is made, and the trailing ?.body() turns this
                    // null into a null feed.
                    if (spaceAuthorUserId == null) {
                        null
                    } else {
                        apiSvc.api.getAuthorSpaceFeed(
                            userId = spaceAuthorUserId,
                            nextCursor = nextCursor
                        )
                    }
                }

                else -> {
                    if (spaceId == null) {
                        null
                    } else {
                        apiSvc.api.getSpaceFeed(id = spaceId, nextCursor = nextCursor)
                    }
                }
            }?.body()

            feedServerModel?.toModel()
        } catch (e: Exception) {
            // Any exception from the request or the mapping is printed and swallowed, so callers
            // see the same null as for a missing feed.
            e.printStackTrace()
            null
        }

    /**
     * Returns null when the call yields no result or the response has no spacePost;
     * getRootSpacePost below does the same with rootPost.
     */
    suspend fun getSpacePost(spaceId: String, spacePostId: String): SpacePostDomainModel? = apiSvc
        .safeApiCall { apiSvc.api.getSpacePost(spaceId = spaceId, spacePostId = spacePostId) }
        .result
        ?.spacePost
        ?.toModel()

    suspend fun getRootSpacePost(spaceId: String, rootCommentId: String): SpacePostDomainModel? = apiSvc
        .safeApiCall { apiSvc.api.getRootSpacePost(spaceId = spaceId, commentId = rootCommentId) }
        .result
        ?.rootPost
        ?.toModel()

    /**
     * The bitmap is written as a JPEG at quality 80 to the cache location under the fixed name
     * space_post.jpg, then sent as the multipart part named file.
     */
    suspend fun addPost(spaceId: String, image: Bitmap, message: String?): SpacePostDomainModel? {
        val file = bitmapSvc.saveBitmap(
            bitmap = image,
            filename = "space_post.jpg",
            format = Bitmap.CompressFormat.JPEG,
            quality = 80,
            fileLocation = BitmapSvc.FileLocation.Cache,
        )
        val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
        val fileBody = MultipartBody.Part.createFormData("file", file.name, requestFile)

        // A null message is passed as a null part rather than an empty one.
        return apiSvc.safeApiCall {
            apiSvc.api.addPost(
                spaceId = spaceId,
                message = message?.toRequestBody("multipart/form-data".toMediaTypeOrNull()),
                file = fileBody
            )
        }.result?.spacePost?.toModel()
    }

    suspend fun getUploadVideoPermission(
        spaceId: String,
        message: String?
    ): SpacePostVideoUploadPermissionResponseServerModel? = apiSvc
        .safeApiCall {
            // A missing message is sent as an empty string, because the request body takes a
            // non-null value.
            val messageRequest = RequestSpacePostVideoUploadPermissionBody(message ?: "")

            apiSvc.api.requestSpacePostVideoUploadPermission(
                spaceId = spaceId,
                body = messageRequest
            )
        }
        .result

    suspend fun uploadVideoToSpacePost(
        url: String,
        formData: JsonObject,
        fileUri: Uri,
        imageUploadCallback: ImageUploadCallback
    ): Boolean {
        val partMap: HashMap<String, RequestBody> = hashMapOf()

        // Each form field's primitive content becomes a text/plain part under its own key;
        // jsonPrimitive throws for arrays or objects.
        formData.forEach { (key, element) ->
            partMap[key] = element.jsonPrimitive.content.toRequestBody("text/plain".toMediaTypeOrNull())
        }

        // toFile only accepts file-scheme URIs and throws for others, such as content URIs.
        val videoFile = fileUri.toFile()
        val requestFile = ProgressRequestBody(videoFile, "video/*", imageUploadCallback)
        // The part is always named timelapse.mp4, whatever the source file is called.
        val fileBody = MultipartBody.Part.createFormData("file", "timelapse.mp4", requestFile)

        return apiSvc
            .safeApiCall {
                apiSvc.api.uploadSpacePostVideo(url, partMap, fileBody)
            }.let {
                // Success needs no error and a 2xx status: 204 / 100 is 2 and passes, while 302 /
                // 100 is 3 and fails.
                return@let it.error == null && it.code / 100 == 2
            }
    }


    /**
     * Unlike getFeed, nextCursor is required here.
     */
    suspend fun getPostComments(
        spaceId: String,
        postId: String,
        nextCursor: String
    ): SpaceCommentsDomainModel? = apiSvc
        .safeApiCall {
            apiSvc.api.getPostComments(
                spaceId = spaceId,
                spacePostId = postId,
                nextCursor = nextCursor
            )
        }
        .result
        ?.toModel()

    /**
     * Both fields may be null, for example when the call fails without an error code.
     */
    class AddCommentResult(val result: SpacePostDomainModel?, val error: String?)

    /**
     * error carries only the error's code field, not a message, so callers can branch on it.
     */
    suspend fun addComment(
        spacePostId: String,
        message: String,
        userId: String? = null
    ): AddCommentResult =
        apiSvc.safeApiCall { apiSvc.api.addComment(spacePostId = spacePostId, message = message, userId = userId) }
            .let { AddCommentResult(result = it.result?.comment?.toModel(), error = it.error?.code) }

    /**
     * Returns true only when a result came back and no error was reported; deletePost below
     * follows the same rule.
     */
    suspend fun deleteComment(commentId: String) = apiSvc
        .safeApiCall { apiSvc.api.deleteComment(commentId = commentId) }.let { it.result != null && it.error == null }

    suspend fun deletePost(postId: String) = apiSvc
        .safeApiCall { apiSvc.api.deletePost(spacePostId = postId) }.let { it.result != null && it.error == null }
}
