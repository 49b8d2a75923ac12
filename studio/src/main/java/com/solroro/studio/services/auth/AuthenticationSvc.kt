/*
 * Keeps the session in three fields (token, raw login response, user model), and every login path
 * funnels into onLoginSuccess. That method fills all three fields, saves them, and then tells
 * Crashlytics, Intercom, RevenueCat, notifications and bookmarks who the user is. init must run
 * before the permission and status helpers, because those helpers read only the in-memory user.
 * logOut clears the same fields and the stored data, optionally deleting on-device images and
 * timelapses first.
 */
package com.solroro.studio.services.auth

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.logInWith
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.models.domain.ExperienceDomainModel.SpacePostAccessLevel
import com.solroro.studio.models.domain.UserDomainModel
import com.solroro.studio.models.domain.UserGroup
import com.solroro.studio.models.domain.UserRole
import com.solroro.studio.models.server.LoginResponseServerModel
import com.solroro.studio.models.server.UtmInfoServerModel
import com.solroro.studio.services.BookmarksDataSvc
import com.solroro.studio.services.CacheSvc
import com.solroro.studio.services.CatFeedDataSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.EventsSvc
import com.solroro.studio.services.IntercomSvc
import com.solroro.studio.services.LocalDataKey
import com.solroro.studio.services.LocalDataSvc
import com.solroro.studio.services.NotificationsSvc
import com.solroro.studio.services.PhotoImagesDataSvc
import com.solroro.studio.services.TextImagesDataSvc
import com.solroro.studio.services.TimelapseSvc
import com.solroro.studio.services.api.APIResponse
import com.solroro.studio.services.api.APISvc
import com.solroro.studio.utils.localized
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.coroutines.suspendCoroutine

/**
 * Holds the signed-in user and the session token. The token and the last login response are kept
 * in LocalDataSvc, so a restart restores the session before the token is refreshed.
 */
class AuthenticationSvc(val context: Context) : KoinComponent {
    /**
     * Sent as the auth/login "type" query: Email from loginWithEmail, the API default Permit from
     * sendPinCode, Social from loginSocial, Token from the refresh.
     */
    enum class LoginType { Permit, Social, Token, Email }
    /**
     * Produced by loginResult from the response's error code or the presence of a result.
     */
    enum class LoginResult { Success, UserNotFound, AgeRestriction, Error }
    /**
     * Returned by getUserStatus, which tests its conditions from Guest upward.
     */
    enum class UserStatus { Guest, User, Trial, Member }
    enum class LogOutDialogBoxResult { Cancel, KeepItems, RemoveItems }

    /**
     * Serializable so LocalDataSvc can store it. When refreshToken is null, the refresh sends
     * token instead.
     */
    @Serializable
    class AuthTokenModel(val token: String, val refreshToken: String?)

    /**
     * Each dependency is resolved from Koin on first access, not when this service is built.
     */
    private val apiSvc: APISvc by inject()
    private val localDataSvc: LocalDataSvc by inject()
    private val cacheSvc: CacheSvc by inject()
    private val catFeedDataSvc: CatFeedDataSvc by inject()
    private val bookmarksDataSvc: BookmarksDataSvc by inject()
    private val notificationsSvc: NotificationsSvc by inject()
    private val intercomSvc: IntercomSvc by inject()
    private val eventsSvc: EventsSvc by inject()
    private val dialogBoxSvc: DialogBoxSvc by inject()
    private val photoImagesDataSvc: PhotoImagesDataSvc by inject()
    private val textImagesDataSvc: TextImagesDataSvc by inject()
    private val timelapseSvc: TimelapseSvc by inject()

    /**
     * A null value means logged out. It is set by init and onLoginSuccess and cleared by logOut.
     */
    private var authToken: AuthTokenModel? = null
    /**
     * Kept whole so updateUserModel and updateUserMembership can copy it with one field changed
     * and save it again.
     */
    private var loginResponse: LoginResponseServerModel? = null

    /**
     * The JvmName renames the JVM getter, which would otherwise clash with the explicit
     * getCurrentUserDomainModel function below.
     */
    var currentUserDomainModel: UserDomainModel? = null
        @JvmName("currentUser") get
        private set
    fun getCurrentUserDomainModel() = currentUserDomainModel

    /**
     * The getter is renamed so it does not clash with the isMembershipActive() function on the
     * JVM.
     */
    @get:JvmName("membershipActive")
    val isMembershipActive: Boolean get() = currentUserDomainModel?.membershipActive == true
    fun isMembershipActive() = isMembershipActive

    /**
     * Renamed for the same JVM clash with isUserAKid().
     */
    @get:JvmName("userAKid")
    val isUserAKid: Boolean get() = currentUserDomainModel?.ug == UserGroup.Kid
    fun isUserAKid() = isUserAKid

    /**
     * Restores the saved session, then renews it with the server.
     */
    suspend fun init() {
        authToken = localDataSvc.getObject<AuthTokenModel>(LocalDataKey.AuthTokenModel)
        loginResponse = localDataSvc.getObject<LoginResponseServerModel>(LocalDataKey.UserData)
        // A saved response without a saved token yields no user, so isUserLoggedIn stays false.
        currentUserDomainModel = if (authToken != null) loginResponse?.toUserModel() else null
        // Asks the server with checkMembership = true. A refused token logs out, while other
        // failures keep the restored session.
        if (authToken != null) tryLoginWithToken(true)
    }

    fun getAuthToken(): String? = authToken?.token

    fun isUserLoggedIn() = authToken != null && currentUserDomainModel != null

    fun isUserInstructor() = currentUserDomainModel?.roles?.contains(UserRole.Instructor) == true

    /**
     * True for guests too, since they have no membership.
     */
    fun showCrowns() = !isMembershipActive()

    /**
     * An active membership counts as Trial while RevenueCat reports a non-normal period.
     */
    suspend fun getUserStatus(): UserStatus = when {
        !isUserLoggedIn() -> UserStatus.Guest
        !isMembershipActive() -> UserStatus.User
        // Example: a logged-in member whose RevenueCat SDK is not configured is reported as Member
        // without any query. Otherwise the call suspends until UserStatusCallback resumes it.
        !Purchases.isConfigured -> UserStatus.Member
        else -> suspendCoroutine { Purchases.sharedInstance.getCustomerInfo(UserStatusCallback(it)) }
    }

    /**
     * The access level is the least a user needs to post; instructors may always post.
     */
    fun canAddPostAndComments(accessLevel: SpacePostAccessLevel?): Boolean = isUserInstructor() || when (accessLevel) {
        // Example: a kid with an active membership gets false for Member and User levels, unless
        // the kid is an instructor.
        SpacePostAccessLevel.Locked, SpacePostAccessLevel.Instructor -> false
        SpacePostAccessLevel.Member -> isMembershipActive() && !isUserAKid()
        SpacePostAccessLevel.User, null -> isUserLoggedIn() && !isUserAKid()
    }

    /**
     * Looser than canAddPostAndComments. A guest sees the button at level User or null, yet cannot
     * post.
     */
    fun showAddSpacePostButton(accessLevel: SpacePostAccessLevel?): Boolean =
        isUserInstructor() || (accessLevel != SpacePostAccessLevel.Locked && accessLevel != SpacePostAccessLevel.Instructor)

    suspend fun loginWithEmail(email: String, registerNewUser: Boolean, utm: UtmInfoServerModel?, year: Int?): LoginResult {
        // Missing UTM info is sent as empty strings.
        val response = apiSvc.safeApiCall {
            apiSvc.api.login(
                type = LoginType.Email,
                email = email,
                registerNewUser = registerNewUser,
                utmInfoSource = utm?.utm_source ?: "",
                utmInfoCampaign = utm?.utm_campaign ?: "",
                yearOfBirth = year,
            )
        }
        // A successful email login only sends the pin code; the session starts in sendPinCode.
        return response.loginResult()
    }

    suspend fun sendPinCode(email: String, pin: String, utm: UtmInfoServerModel?): Boolean {
        val response = apiSvc.safeApiCall {
            apiSvc.api.sendPinCode(
                email = email,
                permit = pin,
                utmInfoSource = utm?.utm_source ?: "",
                utmInfoCampaign = utm?.utm_campaign ?: "",
            )
        }
        // True only when the server returned a result that carries a token. A failed call changes
        // nothing.
        return response.result?.let { onLoginSuccess(it) } == true
    }

    suspend fun loginSocial(token: String, provider: String, utm: UtmInfoServerModel?, registerNewUser: Boolean, year: Int?): LoginResult {
        val response = apiSvc.safeApiCall {
            apiSvc.api.loginSocial(
                authToken = token,
                provider = provider,
                registerNewUser = registerNewUser,
                utmInfoSource = utm?.utm_source ?: "",
                utmInfoCampaign = utm?.utm_campaign ?: "",
                yearOfBirth = year,
            )
        }
        val result = response.loginResult()
        if (result != LoginResult.Success) return result
        // Success from loginResult implies a non-null result. A result without a token still ends
        // as Error.
        return if (onLoginSuccess(response.result!!)) LoginResult.Success else LoginResult.Error
    }

    private fun APIResponse<LoginResponseServerModel>.loginResult() = when {
        // Error codes are checked before the result, so a known code wins even if a result also
        // came back.
        error?.code == "USER_NOT_FOUND" -> LoginResult.UserNotFound
        error?.code == "AGE_RESTRICTION" -> LoginResult.AgeRestriction
        result == null -> LoginResult.Error
        else -> LoginResult.Success
    }

    /**
     * Renews the session with the saved token. A token the server refuses ends the session.
     */
    suspend fun tryLoginWithToken(checkMembership: Boolean): Boolean {
        // With no saved token, nothing is sent.
        val token = authToken ?: return false
        val response = apiSvc.safeApiCall {
            apiSvc.api.refreshToken(authToken = token.refreshToken ?: token.token, checkMembership = checkMembership)
        }
        response.result?.let { return onLoginSuccess(it) }
        // Only 401 and 403 end the session. A network error or server failure keeps the user
        // signed in, with the old token, for a later retry.
        if (response.code == 401 || response.code == 403) logOut()
        return false
    }

    suspend fun refreshToken() {
        // The boolean outcome is dropped. Callers read the refreshed state from this service.
        tryLoginWithToken(true)
    }

    private suspend fun onLoginSuccess(response: LoginResponseServerModel): Boolean {
        // A response without a token leaves every field untouched.
        val token = response.token ?: return false
        val user = response.toUserModel()
        authToken = AuthTokenModel(token, response.refreshToken)
        loginResponse = response
        currentUserDomainModel = user
        localDataSvc.saveObject(LocalDataKey.AuthTokenModel, authToken)
        localDataSvc.saveObject(LocalDataKey.UserData, response)
        // The in-memory state is set before anything is saved, so the calls below already see the
        // new user.
        localDataSvc.saveBoolean(LocalDataKey.IsUserLoggedIn, true)

        FirebaseCrashlytics.getInstance().setUserId(user.id.rawValue)
        user.ug?.let { intercomSvc.updateUserGroup(it) }
        if (Purchases.isConfigured) {
            // Suspends until LoginErrorHandler or NewRcUserLogger resumes the continuation. This
            // step is skipped when the RevenueCat SDK is not configured.
            suspendCoroutine { continuation ->
                Purchases.sharedInstance.logInWith(user.id.rawValue, LoginErrorHandler(continuation), NewRcUserLogger(continuation))
            }
        }
        notificationsSvc.registerFCMToken()
        bookmarksDataSvc.init()
        return true
    }

    fun updateUserModel(user: LoginResponseServerModel.UserServerModel) {
        // Does nothing while logged out, since there is no response to copy.
        val response = loginResponse?.copy(user = user) ?: return
        loginResponse = response
        currentUserDomainModel = response.toUserModel()
        localDataSvc.saveObject(LocalDataKey.UserData, response)
    }

    /**
     * Marks the current user as a member. refreshPasses drops the cached feeds, so their locks are
     * read again; updateUserName also keeps the change in the saved user data.
     */
    fun updateUserMembership(refreshPasses: Boolean, updateUserName: Boolean, eligibleJoiningGift: Boolean) {
        // Changes only the in-memory user. Without updateUserName, the saved data still holds the
        // old membership, so a restart restores it until the token refresh runs.
        currentUserDomainModel?.membershipActive = true
        currentUserDomainModel?.eligibleJoiningGift = eligibleJoiningGift
        if (refreshPasses) {
            cacheSvc.clearCache()
            catFeedDataSvc.clearCache()
        }
        if (updateUserName) loginResponse?.let {
            // Membership becomes active with the new gift flag, and the previous owner value is
            // kept.
            loginResponse = it.copy(membership = LoginResponseServerModel.Membership(true, eligibleJoiningGift, it.membership?.owner))
            localDataSvc.saveObject(LocalDataKey.UserData, loginResponse)
        }
    }

    suspend fun deleteAccount(): Boolean {
        // No user means no request and false.
        val userId = currentUserDomainModel?.id ?: return false
        val response = apiSvc.safeApiCall { apiSvc.api.deleteAccount(userId.rawValue) }
        // Needs both a missing error and a 2xx code. The local session stays until logOut is
        // called.
        return response.error == null && response.code in 200..299
    }

    /**
     * A member who pays through the store still has a subscription there after the account is
     * deleted.
     */
    fun shouldShowUnsubscribeMessage() = isMembershipActive() && currentUserDomainModel?.membershipOwner == true

    /**
     * Ends the session. With askAboutItems the user first chooses whether the images and
     * timelapses saved on this device stay; Cancel keeps the session and returns false.
     */
    suspend fun logOut(askAboutItems: Boolean = false): Boolean {
        // Without the dialog the choice is KeepItems, so on-device items stay.
        val choice = if (askAboutItems) showLogOutDialogBox() else LogOutDialogBoxResult.KeepItems
        if (choice == LogOutDialogBoxResult.Cancel) return false
        if (choice == LogOutDialogBoxResult.RemoveItems) {
            // Items are deleted before the session fields and the local data are cleared.
            photoImagesDataSvc.deleteAllImages()
            textImagesDataSvc.deleteAllImages()
            timelapseSvc.removeAllTimelapses()
        }
        authToken = null
        loginResponse = null
        currentUserDomainModel = null
        localDataSvc.clearLocalData()
        cacheSvc.clearCache()
        catFeedDataSvc.clearCache()
        eventsSvc.deleteCurrentEvent()
        intercomSvc.logout()
        // Skipped for an anonymous RevenueCat user, who has no identified login to end.
        if (Purchases.isConfigured && !Purchases.sharedInstance.isAnonymous) Purchases.sharedInstance.logOut()
        // Runs again after the state is cleared, so bookmarks start from the logged-out state.
        bookmarksDataSvc.init()
        return true
    }

    /**
     * Suspends until one of the three actions resumes it. Hiding the box without a button counts
     * as Cancel.
     */
    private suspend fun showLogOutDialogBox(): LogOutDialogBoxResult = suspendCoroutine { continuation ->
        dialogBoxSvc.showRegularDialogBox(
            title = "LogOutDialogBoxTitle".localized(),
            body = "LogOutDialogBoxDescription".localized(),
            buttons = listOf(
                DialogBoxButtonModel("LogOutDialogBoxRemoveItems".localized, DialogBoxButtonColor.Negative, action = RemoveItemsAction(continuation)),
                DialogBoxButtonModel("LogOutDialogBoxKeepItems".localized, DialogBoxButtonColor.Positive, action = KeepItemsAction(continuation)),
            ),
            onHide = CancelAction(continuation)
        )
    }
}
