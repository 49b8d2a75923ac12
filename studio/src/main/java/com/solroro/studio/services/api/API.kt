/*
 * Declares the app's HTTP endpoints as a Retrofit service interface, one suspend function per
 * call, grouped by feature region. Each function's annotations give the method, path, query keys,
 * path segments and body or multipart parts that Retrofit builds into a request. Every call
 * returns a Retrofit Response, so HTTP error statuses reach the caller as a value to inspect
 * rather than as an exception. Paths written without a leading slash resolve beneath the base
 * URL's path, those starting with a slash resolve from the host root, and the @Url calls replace
 * the base URL entirely. Four login calls share the auth/login path and differ only by their type
 * query and the other queries they send.
 */
package com.solroro.studio.services.api

import com.solroro.studio.models.server.BookmarksCountServerModel
import com.solroro.studio.models.server.CheckUserNameResponseServerModel
import com.solroro.studio.models.server.EventServerModel
import com.solroro.studio.models.server.ExperienceFilterConfigResponseServerModel
import com.solroro.studio.models.server.ExperienceListServerModel
import com.solroro.studio.models.server.FeaturedSpacesLastUpdateServerModel
import com.solroro.studio.models.server.FeedResponseServerModel
import com.solroro.studio.models.server.FilteredExperienceRequestBody
import com.solroro.studio.models.server.GenerateDeepLinkRequestModel
import com.solroro.studio.models.server.GenerateDeepLinkResponseServerModel
import com.solroro.studio.models.server.GiftOrderServerModel
import com.solroro.studio.models.server.InviteUserResponseServerModel
import com.solroro.studio.models.server.InviteesServerModel
import com.solroro.studio.models.server.LoginResponseServerModel
import com.solroro.studio.models.server.OfferExperimentRequestBodyModel
import com.solroro.studio.models.server.OfferExperimentResponseServerModel
import com.solroro.studio.models.server.PaperBackgroundsServerModel
import com.solroro.studio.models.server.ProjectServerModel
import com.solroro.studio.models.server.RedeemPromoResultServerModel
import com.solroro.studio.models.server.RequestSpacePostVideoUploadPermissionBody
import com.solroro.studio.models.server.RootSpacePostServerModel
import com.solroro.studio.models.server.SaveProfileResponseServerModel
import com.solroro.studio.models.server.SearchExperiencesResponseServerModel
import com.solroro.studio.models.server.SessionVideoServerModel
import com.solroro.studio.models.server.SingleExperienceServerModel
import com.solroro.studio.models.server.SingleSpaceCommentServerModel
import com.solroro.studio.models.server.SingleSpacePostServerModel
import com.solroro.studio.models.server.SpaceAuthorResponseServerModel
import com.solroro.studio.models.server.SpaceCommentsServerModel
import com.solroro.studio.models.server.SpaceFeedServerModel
import com.solroro.studio.models.server.SpacePostVideoUploadPermissionResponseServerModel
import com.solroro.studio.models.server.SubscribeResultServerModel
import com.solroro.studio.models.server.SubscribeToExpNotificationRequestBody
import com.solroro.studio.models.server.UploadPPImageResponseServerModel
import com.solroro.studio.models.server.UserPromoServerModel
import com.solroro.studio.models.server.VersionServerModel
import com.solroro.studio.services.ProjectSvc
import com.solroro.studio.services.auth.AuthenticationSvc

import kotlinx.serialization.json.JsonObject

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit generates the implementation at runtime from these annotations, so nothing in the code
 * implements the interface directly; the suppression hides warnings for endpoints that currently
 * have no callers.
 */
@Suppress("unused")
interface API {


    // region - App

    @GET("app/checkVersion")
    @AuthRequired
    suspend fun checkVersion(
            @Query("os") os: String = "android",
            @Query("osVer") osVer: Int,
            @Query("appVer") appVer: String
    ): Response<VersionServerModel>

    // endregion


    // region - Feed

    @GET("app/feed/{feedId}")
    @AuthRequired
    suspend fun getCatFeed(
            @Path("feedId") catFeedId: String,
            @Query("page") page: Int?,
    ): Response<FeedResponseServerModel>

    // endregion


    // region - Experience

    @GET("app/experience/{id}")
    @AuthRequired
    suspend fun getExperience(@Path("id") id: String): Response<SingleExperienceServerModel>

    /**
     * The argument named count is sent under the query key page, so it carries a page number
     * rather than an item count.
     */
    @GET("app/experiences/{listId}")
    @AuthRequired
    suspend fun getExperiencesList(
            @Path("listId") listId: String,
            @Query("page") count: Int,
            @Query("publicOnly") publicOnly: Boolean
    ): Response<ExperienceListServerModel>

    /**
     * Takes no parameters; the filter configuration returned here describes the options a caller
     * can put into the FilteredExperienceRequestBody sent to the POST search.
     */
    @GET("app/experiences/filter/config")
    @AuthRequired
    suspend fun getExpFilterConfig(): Response<ExperienceFilterConfigResponseServerModel>

    /**
     * Shares its path with the POST overload below; this variant sends a free-text query and page
     * as URL parameters and returns a plain experience list.
     */
    @GET("app/experiences/search")
    @AuthRequired
    suspend fun searchExperiences(
            @Query("page") page: Int,
            @Query("q") query: String
    ): Response<ExperienceListServerModel>

    /**
     * Same path as the GET search, but the criteria travel as a serialized request body and the
     * result uses a different response model.
     */
    @POST("app/experiences/search")
    @AuthRequired
    suspend fun searchExperiences(@Body body: FilteredExperienceRequestBody): Response<SearchExperiencesResponseServerModel>

    /**
     * Unlike the other experience calls, the path starts with a slash. If the base URL has a path,
     * for example /api/, this resolves to /experience/… at the host root, not to /api/app/….
     */
    @AuthRequired
    @GET("/experience/{exp_id}/session/{session_id}/video")
    suspend fun getExperienceSessionVideo(
        @Path("exp_id") expId: String,
        @Path("session_id") sessionId: String
    ): Response<SessionVideoServerModel>

    // endregion


    // region - Webview

    @GET("app/paperBackgrounds")
    @AuthRequired
    suspend fun getPaperBackgrounds(): Response<PaperBackgroundsServerModel>

    // endregion


    // region - Instructor

    @GET("app/experiences/instructor/{instructorId}")
    @AuthRequired
    suspend fun getInstructorExperiencesList(
            @Path("instructorId") instructorId: String,
            @Query("page") page: Int
    ): Response<ExperienceListServerModel>

    // endregion


    // region - Project Handling

    @POST("/me/project/start")
    @AuthRequired
    suspend fun startProject(@Body body: ProjectSvc.StartProjectRequestModel): Response<ProjectServerModel>

    /**
     * Position is sent as a Long query value and completed as a boolean; the server's reply is
     * returned as a raw JsonObject, so the caller reads any fields it needs by key.
     */
    @PATCH("/me/project/{projectId}/stop")
    @AuthRequired
    suspend fun stopProject(
            @Path("projectId") projectId: String,
            @Query("position") position: Long,
            @Query("completed") completed: Boolean
    ): Response<JsonObject>

    /**
     * Uses the same project id as stopProject; isLive is passed through unchanged as a query flag.
     */
    @PATCH("/me/project/{projectId}/resume")
    @AuthRequired
    suspend fun resumeProject(
            @Path("projectId") projectId: String,
            @Query("isLive") isLive: Boolean
    ): Response<JsonObject>

    /**
     * A nullable surface is dropped from the URL when null, because Retrofit omits null query
     * values. This overload also sends a request body, so it is chosen whenever the caller passes
     * a body.
     */
    @PATCH("/me/project/{projectId}/image/{imageId}")
    @AuthRequired
    suspend fun updateProjectImage(
            @Path("projectId") projectId: String,
            @Path("imageId") imageId: String,
            @Query("surface") surface: String?,
            @Body body: ProjectSvc.UpdateImageRequestModel
    ): Response<ProjectServerModel>

    /**
     * Same endpoint without a body. A three-argument call resolves here, and the request goes out
     * as a bodiless PATCH.
     */
    @PATCH("/me/project/{projectId}/image/{imageId}")
    @AuthRequired
    suspend fun updateProjectImage(
            @Path("projectId") projectId: String,
            @Path("imageId") imageId: String,
            @Query("surface") surface: String?
    ): Response<ProjectServerModel>

    /**
     * A multipart upload carrying seven named filter parts plus the file part. Each filter value
     * must already be wrapped in a RequestBody, and the part names use bracket keys such as
     * filter[blur]. The file part gets its form name and filename from the MultipartBody.Part the
     * caller builds.
     */
    @Multipart
    @POST("/me/project/{projectId}/pp")
    @AuthRequired
    suspend fun uploadPPImage(
            @Path("projectId") projectId: String,
            @Part("filter[blackness]") filterBlackness: RequestBody,
            @Part("filter[contours]") filterContours: RequestBody,
            @Part("filter[lineWidth]") filterLineWidth: RequestBody,
            @Part("filter[details]") filterDetails: RequestBody,
            @Part("filter[despeckle]") filterDespeckle: RequestBody,
            @Part("filter[blur]") filterBlur: RequestBody,
            @Part("filter[midtones]") midtones: RequestBody,
            @Part file: MultipartBody.Part): Response<UploadPPImageResponseServerModel>

    /**
     * Posts a single multipart file to the support ticket endpoint and returns the raw JSON reply.
     */
    @Multipart
    @POST("/support/ticket")
    @AuthRequired
    suspend fun uploadARSnapshot(
            @Part file: MultipartBody.Part): Response<JsonObject>

    // endregion


    // region - Login

    // region - Login using emailLink login ( E-mail PIN )

    @GET("auth/login")
    @LoginAPI
    suspend fun sendPinCode(
            @Query("type") type: AuthenticationSvc.LoginType = AuthenticationSvc.LoginType.Permit,
            @Query("system") system: String = "App",
            @Query("email") email: String,
            @Query("permit") permit: String,
            @Query("registerNewUser") registerNewUser: Boolean = false,
            @Query("utmInfo[utm_source]") utmInfoSource: String,
            @Query("utmInfo[utm_campaign]") utmInfoCampaign: String,
            @Query("checkMembership") checkMembership: Boolean = true,
            @Query("platform") platform: String = "android"
    ): Response<LoginResponseServerModel>


    /**
     * Unlike sendPinCode, type has no default here, so the caller picks the login type. A null
     * yearOfBirth is left out of the query, while registerNewUser is always sent.
     */
    @GET("auth/login")
    @LoginAPI
    suspend fun login(
            @Query("type") type: AuthenticationSvc.LoginType,
            @Query("system") system: String = "App",
            @Query("email") email: String,
            @Query("registerNewUser") registerNewUser: Boolean,
            @Query("utmInfo[utm_source]") utmInfoSource: String,
            @Query("utmInfo[utm_campaign]") utmInfoCampaign: String,
            @Query("platform") platform: String = "android",
            @Query("yearOfBirth") yearOfBirth: Int?,
    ): Response<LoginResponseServerModel>

    // endregion


    // region - Social Login

    @GET("auth/login")
    @LoginAPI
    suspend fun loginSocial(
            @Query("type") type: AuthenticationSvc.LoginType = AuthenticationSvc.LoginType.Social,
            @Query("system") system: String = "App",
            @Query("authToken") authToken: String,
            @Query("platform") platform: String = "android",
            @Query("provider") provider: String,
            @Query("registerNewUser") registerNewUser: Boolean,
            @Query("utmInfo[utm_source]") utmInfoSource: String,
            @Query("utmInfo[utm_campaign]") utmInfoCampaign: String,
            @Query("checkMembership") checkMembership: Boolean = true,
            @Query("yearOfBirth") yearOfBirth: Int?,
    ): Response<LoginResponseServerModel>

    // endregion


    // region - Token refresh

    @GET("auth/login")
    @LoginAPI
    suspend fun refreshToken(
            @Query("type") type: AuthenticationSvc.LoginType = AuthenticationSvc.LoginType.Token,
            @Query("system") system: String = "App",
            @Query("authToken") authToken: String,
            @Query("checkMembership") checkMembership: Boolean? = null,
            @Query("platform") platform: String = "android"
    ): Response<LoginResponseServerModel>

    // endregion


    // region - Membership

    @GET("/me/membership/promo/redeem")
    @AuthRequired
    suspend fun redeemPromoCode(
            @Query("code") code: String,
            @Query("experimentGroup") experimentGroup: String?
    ): Response<RedeemPromoResultServerModel>

    /**
     * Lists invitees for the signed-in member; the add and delete calls that follow identify an
     * invitee only by email.
     */
    @GET("/me/membership/invitees")
    @AuthRequired
    suspend fun getInvitees(): Response<InviteesServerModel>

    /**
     * Adds an invitee by email, with an optional yearOfBirth that is omitted from the query when
     * null.
     */
    @POST("/me/membership/invitee")
    @AuthRequired
    suspend fun inviteUser(
            @Query("email") email: String,
            @Query("yearOfBirth") yearOfBirth: Int?,
    ): Response<InviteUserResponseServerModel>

    /**
     * Uses the same path as inviteUser but with DELETE, and takes only the email.
     */
    @DELETE("/me/membership/invitee")
    @AuthRequired
    suspend fun deleteInvitee(@Query("email") email: String): Response<JsonObject>

    /**
     * The body is an untyped JsonObject, so the caller alone decides its fields.
     */
    @POST("/me/membership/gift/claim")
    @AuthRequired
    suspend fun claimGift(@Body body: JsonObject): Response<GiftOrderServerModel>

    /**
     * Provider defaults to Google. A null redeemCode is omitted, so a plain purchase sends only
     * productId and originalTransactionId.
     */
    @POST("/me/membership")
    @AuthRequired
    suspend fun subscribe(
            @Query("provider") provider: String = "Google",
            @Query("productId") productId: String,
            @Query("originalTransactionId") originalTransactionId: String,
            @Query("redeemCode") redeemCode: String?
    ): Response<SubscribeResultServerModel>

    /**
     * Carries both marker annotations, as do deleteFCMToken, the bookmark reads and deleteAccount.
     */
    @GET("/me/promo/available")
    @LoginAPI
    @AuthRequired
    suspend fun getUserAvailablePromo(): Response<UserPromoServerModel>

    // endregion


    // region - Profile

    @POST("/me/profile")
    @AuthRequired
    suspend fun saveProfile(
            @Query("username") username: String,
            @Query("avatarPreset") avatarPreset: String? = null,
    ): Response<SaveProfileResponseServerModel>

    /**
     * Multipart overload of saveProfile, with the username still sent as a URL query and the image
     * as a file part. A call with only a username resolves to the earlier overload, because Kotlin
     * prefers the candidate that needs no default arguments.
     */
    @Multipart
    @POST("/me/profile")
    @AuthRequired
    suspend fun saveProfile(
            @Query("username") username: String,
            @Part file: MultipartBody.Part,
    ): Response<SaveProfileResponseServerModel>

    // endregion


    // region - Notification

    @POST("me/notification/token")
    @AuthRequired
    suspend fun registerFCMToken(
            @Query("os") os: String = "android",
            @Query("registrationToken") token: String,
    ): Response<JsonObject>

    /**
     * The path has no me/ prefix, unlike registerFCMToken. A null userId leaves that key out of
     * the URL.
     */
    @DELETE("notification/token")
    @AuthRequired
    @LoginAPI
    suspend fun deleteFCMToken(
            @Query("registrationToken") token: String,
            @Query("userId") userId: String? = null
    ): Response<JsonObject>

    // endregion


    // region - Subtitles

    @HEAD
    suspend fun checkSubtitles(@Url url: String): Response<Void>

    // endregion


    // region - Bookmark

    @POST("me/experience/{id}/bookmark")
    @AuthRequired
    suspend fun addBookmark(@Path("id") id: String): Response<JsonObject>

    /**
     * Differs from addBookmark only by HTTP method; both address the bookmark by experience id.
     */
    @DELETE("me/experience/{id}/bookmark")
    @AuthRequired
    suspend fun removeBookmark(@Path("id") id: String): Response<JsonObject>

    /**
     * Pages by page number, whereas the space feeds below page by cursor.
     */
    @GET("/me/experiences/bookmarks")
    @AuthRequired
    @LoginAPI
    suspend fun getBookmarksList(
            @Query("page") page: Int
    ): Response<ExperienceListServerModel>

    /**
     * Returns only the count, so a caller can show a total without loading a page of the list.
     */
    @GET("/me/experiences/bookmarks/count")
    @AuthRequired
    @LoginAPI
    suspend fun getBookmarksCount(): Response<BookmarksCountServerModel>

    // endregion


    // region - Deeplink

    @POST
    @AuthRequired
    suspend fun generateDeepLink(
            @Url url: String,
            @Body body: GenerateDeepLinkRequestModel
    ): Response<GenerateDeepLinkResponseServerModel>

    // endregion


    // region - Delete Account

    @DELETE("/me/user/{userId}")
    @LoginAPI
    @AuthRequired
    suspend fun deleteAccount(@Path("userId") userId: String): Response<JsonObject>

    // endregion


    // region -Activities

    @GET("/space/{id}/posts")
    @AuthRequired
    suspend fun getSpaceFeed(
            @Path("id") id: String,
            @Query("nextCursor") nextCursor: String? = null
    ): Response<SpaceFeedServerModel>

    /**
     * Passing no cursor omits nextCursor, which asks for the first page; a later page passes the
     * cursor taken from the previous response.
     */
    @GET("/space/featured/posts")
    @AuthRequired
    suspend fun getFeaturedSpaceFeed(
            @Query("nextCursor") nextCursor: String? = null
    ): Response<SpaceFeedServerModel>

    /**
     * Takes no parameters and returns only the featured spaces' last-update model.
     */
    @GET("/space/featured/lastUpdate")
    @AuthRequired
    suspend fun getFeaturedSpacesLastUpdate(): Response<FeaturedSpacesLastUpdateServerModel>

    /**
     * Both ids are placed into the path, the space id first and the post id second.
     */
    @GET("/space/{spaceId}/post/{spacePostId}")
    @AuthRequired
    suspend fun getSpacePost(
        @Path("spaceId") spaceId: String,
        @Path("spacePostId") spacePostId: String
    ): Response<SingleSpacePostServerModel>

    /**
     * The argument named commentId fills the spacePostId path segment, so the id of a comment or
     * reply is what selects the root post.
     */
    @GET("/space/{spaceId}/post/{spacePostId}/root")
    @AuthRequired
    suspend fun getRootSpacePost(
        @Path("spaceId") spaceId: String,
        @Path("spacePostId") commentId: String
    ): Response<RootSpacePostServerModel>

    /**
     * The author endpoint is given as a complete URL, which replaces the base URL for this
     * request.
     */
    @GET
    @AuthRequired
    suspend fun getSpaceAuthor(@Url url: String): Response<SpaceAuthorResponseServerModel>

    /**
     * Unlike the feed calls, nextCursor is non-null and has no default, so the key is sent on
     * every request, including the first.
     */
    @GET("/space/{spaceId}/post/{spacePostId}/comments")
    @AuthRequired
    suspend fun getPostComments(
        @Path("spaceId") spaceId: String,
        @Path("spacePostId") spacePostId: String,
        @Query("nextCursor") nextCursor: String
    ): Response<SpaceCommentsServerModel>

    /**
     * Paged the same way as getSpaceFeed: a null cursor is left out of the URL.
     */
    @GET("/space/author/{userId}/posts")
    @AuthRequired
    suspend fun getAuthorSpaceFeed(
        @Path("userId") userId: String,
        @Query("nextCursor") nextCursor: String? = null,
    ): Response<SpaceFeedServerModel>

    /**
     * Deletes by post id alone under /me, with no space id in the path.
     */
    @DELETE("/me/space/post/{spacePostId}")
    @AuthRequired
    suspend fun deletePost(
        @Path("spacePostId") spacePostId: String
    ): Response<JsonObject>

    /**
     * When message is null, Retrofit skips that part, so a post without text sends only the file
     * part.
     */
    @Multipart
    @POST("/me/space/{spaceId}/post")
    @AuthRequired
    suspend fun addPost(
        @Path("spaceId") spaceId: String,
        @Part("message") message: RequestBody?,
        @Part file: MultipartBody.Part
    ): Response<SingleSpacePostServerModel>

    /**
     * The comment text goes in the query string, not in a body. replyToUser is omitted when null,
     * which makes the comment a reply to no one.
     */
    @POST("/me/space/post/{spacePostId}/comment")
    @AuthRequired
    suspend fun addComment(
        @Path("spacePostId") spacePostId: String,
        @Query("message") message: String,
        @Query("replyToUser") userId: String? = null
    ): Response<SingleSpaceCommentServerModel>

    /**
     * Addresses the comment by its own id only, without its post or space.
     */
    @DELETE("/me/space/comment/{commentId}")
    @AuthRequired
    suspend fun deleteComment(
        @Path("commentId") commentId: String
    ): Response<JsonObject>

    // endregion


    // region - Events

    @GET("/event/active/{eventId}")
    @LoginAPI
    suspend fun validateEventCode(@Path("eventId") eventId: String): Response<EventServerModel>

    /**
     * Has the same path template as the overload above, plus byCode. A one-argument call such as
     * validateEventCode("1234") resolves to the first overload, because Kotlin prefers the
     * candidate that needs no default arguments. To reach this one, the caller must pass byCode
     * explicitly, which then sends ?byCode=true.
     */
    @GET("/event/active/{pincode}")
    @LoginAPI
    suspend fun validateEventCode(@Path("pincode") pinCode: String, @Query("byCode") byCode: Boolean = true): Response<EventServerModel>

    /**
     * Joins by event id and returns the same event model that validateEventCode returns.
     */
    @POST("/me/event/{eventId}/join")
    @AuthRequired
    suspend fun joinEvent(@Path("eventId") eventId: String): Response<EventServerModel>

    //endregion


    //region - Subscribe to the Exp notifications

    @POST("/experience/{id}/notification/subscribe")
    @AuthRequired
    suspend fun subscribeToExpNotification(
        @Path("id") id: String,
        @Body body: SubscribeToExpNotificationRequestBody
    ): Response<JsonObject>

    /**
     * Hits the same path as addPost, but as a JSON-body POST instead of multipart, and returns the
     * upload-permission model.
     */
    @POST("/me/space/{spaceId}/post")
    @AuthRequired
    suspend fun requestSpacePostVideoUploadPermission(
        @Path("spaceId") spaceId: String, @Body body: RequestSpacePostVideoUploadPermissionBody
    ): Response<SpacePostVideoUploadPermissionResponseServerModel>

    /**
     * Posts to a caller-supplied absolute URL, not under the base URL. Each map entry becomes a
     * form part named by its key, sent before the file part, and it carries neither marker
     * annotation.
     */
    @Multipart
    @POST
    suspend fun uploadSpacePostVideo(
        @Url url: String,
        @PartMap formData: Map<String, @JvmSuppressWildcards RequestBody?>,
        @Part file: MultipartBody.Part,
    ): Response<JsonObject>

    //endregion


    //region - Experiments

    @POST("/experiments/exec")
    @AuthRequired
    suspend fun execExperiment(
        @Body body: OfferExperimentRequestBodyModel
    ): Response<OfferExperimentResponseServerModel>

    //endregion


    @GET("/username/available")
    @AuthRequired
    suspend fun checkUsernameAvailability(
        @Query("username") username: String
    ): Response<CheckUserNameResponseServerModel>


}
