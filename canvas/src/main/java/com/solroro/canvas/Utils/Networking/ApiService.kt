/*
 * Declares the app's REST endpoints as a Retrofit interface, mapping each function to an HTTP
 * verb, a relative path and its parameters. Functions that return Call give a deferred request
 * that the caller must execute or enqueue. Suspend functions run inside a coroutine, return the
 * parsed body directly, and throw when the status is not a success. Bodies are converted into the
 * data model classes or left as raw Gson JsonObject trees.
 */
package com.solroro.canvas.Utils.Networking

import com.solroro.canvas.Model.DataModels.BoxesDataModel
import com.solroro.canvas.Model.DataModels.ColorPaletteDataModel
import com.solroro.canvas.Model.DataModels.EventDataModel
import com.solroro.canvas.Model.DataModels.ExperiencesGalleryDataModel
import com.solroro.canvas.Model.DataModels.NewProjectDataModel
import com.solroro.canvas.Model.DataModels.ProjectDataModel
import com.solroro.canvas.Model.DataModels.RelatedExperiencesDataModel
import com.solroro.canvas.Model.DataModels.SendCampaignBody
import com.solroro.canvas.Model.DataModels.SingleCubeDataModel
import com.solroro.canvas.Model.DataModels.SlideShowDataModel
import com.solroro.canvas.Model.DataModels.StageDataModel
import com.solroro.canvas.Model.DataModels.TubeSetDataModel
import com.solroro.canvas.Model.DataModels.UploadImageResponse
import com.solroro.canvas.Model.DataModels.VersionResponseDataModel
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Defines the available Api calls and their response model
 */
interface ApiService {
    /**
     * Every entry of the map is sent as its own query parameter of a GET request, and the reply
     * stays an untyped JsonObject for the caller to read.
     */
    @GET("auth/login")
    fun login(@QueryMap map: Map<String, String>): Call<JsonObject>

    /**
     * os defaults to "android", so Kotlin callers pass only osVer and appVer; the default applies
     * only to calls written in Kotlin.
     */
    @GET("app/checkVersion")
    fun checkVersion(
        @Query("os") os: String = "android",
        @Query("osVer") osVer: Int,
        @Query("appVer") appVer: String
    ): Call<VersionResponseDataModel>

    @GET("me/settings")
    fun getSettings(
        @QueryMap map: Map<String, String>
    ): Call<JsonObject>

    /**
     * Being suspend, this returns only once the server answers, and it throws instead of returning
     * on a non-success status.
     */
    @PATCH("me/settings")
    suspend fun updateSettings(
        @Body properties: JsonObject
    ): Any

    /**
     * The same PATCH as updateSettings, as a Call for callers that execute it themselves.
     */
    @PATCH("me/settings")
    fun updateUserSettings(
        @Body properties: JsonObject
    ): Call<JsonObject>

    /**
     * force is sent as false unless the caller overrides it, so the query always carries an
     * explicit force flag.
     */
    @GET(value = "me/box/{pinCode}/activate")
    fun activateBox(
        @Path("pinCode") pinCode: String,
        @Query("product") product: String,
        @Query("force") forceValue: Boolean = false
    ): Call<JsonObject>

    @GET(value = "me/box/availability")
    suspend fun getBoxes(
        @Query("product") productType: String
    ): BoxesDataModel

    /**
     * The leading slash makes Retrofit resolve this path against the host root and drop any path
     * segment of the base URL; the other paths starting with a slash here behave the same way.
     */
    @PATCH(value = "/project/{id}/cubes/assign")
    fun assignCube(
        @Path("id") projectId: String
    ): Call<SingleCubeDataModel>

    @PATCH("/project/{id}")
    fun updateProject(
        @Path("id") projectId: String,
        @Body properties: JsonObject
    ): Call<ProjectDataModel>

    /**
     * index fills the {index} segment as its decimal string, so index 3 on project "p1" requests
     * project/p1/cube/3.
     */
    @PATCH("project/{id}/cube/{index}")
    fun updateCubeInProject(
        @Path("id") projectId: String,
        @Path("index") index: Int,
        @Body cubeProperties: JsonObject
    ): Call<ProjectDataModel>

    @GET(value = "slideshow/{id}")
    fun getPortraitSlideShow(
        @Path("id") identifier: String
    ): Call<SlideShowDataModel>

    @GET(value = "tutorials/slideshow/{id}")
    fun getSlideShow(
        @Path("id") identifier: String
    ): Call<SlideShowDataModel>

    @GET(value = "tutorials/stage/{id}")
    fun getStage(
        @Path("id") identifier: String
    ): Call<StageDataModel>

    @GET
    fun getTubeSet(
        @Url url: String,
        @Query("colorSpace") colorSpace: String,
        @Query("maxBlends") maxBlends: Int,
        @Query("maxRatio") maxRatio: Int,
        @Query("count") size: Int = 100,
        @Query("skip") skip: Int = 0
    ): Call<ColorPaletteDataModel>

    @GET(value = "/me/project/{id}")
    fun getProjectById(
        @Path("id") id: String
    ): Call<ProjectDataModel>

    @GET(value = "kit/{kitVersion}")
    suspend fun getKit(
        @Path("kitVersion") version: String
    ): JsonObject

    @GET
    fun getAllTubes(
        @Url url: String
    ): Call<TubeSetDataModel>

    @POST(value = "/me/gallery/favorite")
    fun addToFavorites(
        @Query("image") imageId: String,
        @Query("kitVersion") version: String
    ): Call<Any>

    @DELETE(value = "/me/gallery/favorite/{imageId}")
    fun removeFromFavorites(
        @Path("imageId") imageId: String
    ): Call<Any>

    /**
     * This overload shares its endpoint with the next one: this suspend form also sends kitVersion
     * and returns the model directly, while the next returns a Call and sends no kitVersion.
     */
    @GET("event/active/{code}")
    suspend fun checkEvent(
        @Path("code") eventCode: String,
        @Query("kitVersion") kitVersion: String,
        @Query("byCode") verifyForValue: Boolean
    ): EventDataModel

    @GET("event/active/{code}")
    fun checkEvent(
        @Path("code") eventCode: String,
        @Query("byCode") verifyForValue: Boolean
    ): Call<EventDataModel>

    @POST("me/project")
    suspend fun createProject(
        @Body project: NewProjectDataModel
    ): ProjectDataModel

    @GET("experience/{id}/related")
    fun getRelatedExperiences(
        @Path("id") id: String
    ): Call<RelatedExperiencesDataModel>

    @GET("gallery/experiences")
    fun getGalleryExperiences(
        @Query("count") size: Int,
        @Query("skip") skip: Int,
        @Query("kitVersion") kitVersion: String
    ): Call<ExperiencesGalleryDataModel>

    /**
     * The fixed query string repeats fields five times, once per name, and Retrofit keeps it after
     * filling {id}.
     */
    @GET("gallery/image/{id}?fields=outline&fields=urlTemplate&fields=posterTemplate&fields=url&fields=name")
    fun getGalleryImage(
        @Path("id") imageId: String
    ): Call<UploadImageResponse>

    /**
     * count comes before skip but has a default of 20, so callers either name skip or pass both
     * values.
     */
    @GET("experience/{id}/members")
    fun getExpGroupMembers(
        @Path("id") id: String,
        @Query("count") count: Int = 20,
        @Query("skip") skip: Int
    ): Call<ExperiencesGalleryDataModel>

    @GET("experience/feed/{feedId}")
    fun getExperienceFeed(
        @Path("feedId") feedId: String,
        @Query("inclPaper") inclPaper: Boolean = true
    ): Call<JsonObject>

    @Multipart
    @POST("me/gallery/image")
    suspend fun uploadImage(
        @Part("useImageAsOutline") useImageAsOutline: RequestBody,
        @Part("kitVersion") kitVersion: RequestBody,
        @Part file: MultipartBody.Part
    ): UploadImageResponse

    @Multipart
    @PATCH("me/gallery/image/{id}")
    suspend fun updateImage(
        @Path("id") id: String,
        @Part file: MultipartBody.Part
    ): UploadImageResponse

    /**
     * campaignId fills {campaign_id}, and SendCampaignBody is written as the request body by the
     * configured converter.
     */
    @POST("campaign/{campaign_id}/send")
    fun sendEmailToCampaign(
        @Path("campaign_id") campaignId: String,
        @Body campaignBody: SendCampaignBody
    ): Call<Any>
}
