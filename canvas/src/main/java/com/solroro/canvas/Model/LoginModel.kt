/*
 * Runs each login variant against one API.instance().login endpoint and reports the outcome
 * through caller-supplied callbacks; the variants are email lookup, new-user registration, event
 * pin check, pin-code login, token re-login and social login, and each sends a different map
 * payload. The email lives in currentEmail between calls: loginByEmail, setEmail and loginSocial
 * write it, while registerNewUser and loginWithPinCode send it, so a setter should run first.
 * Successful bodies go through AppConfig.saveUserData, and the returned token, kit version or
 * event feed is copied into AppConfig. Every request is enqueued, so callbacks fire after the
 * method has returned.
 */
package com.solroro.canvas.Model

import com.solroro.canvas.Contracts.ILoginContract
import com.solroro.canvas.Model.DataModels.ErrorResponseDataModel
import com.solroro.canvas.Model.DataModels.EventDataModel
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Networking.API
import com.solroro.canvas.Utils.Networking.NetworkManager
import com.solroro.canvas.Utils.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginModel: ILoginContract.ILoginModel {
    /**
     * Shared email for the follow-up requests; an empty string means unset, which
     * proceedLoginWithPinCode checks before falling back to saved user data.
     */
    private var currentEmail = ""

    /**
     * Normalizes and stores the email, then asks the server whether the account exists:
     * successListener(true) when the reply carries a non-empty email, successListener(false) when
     * the error body's code is USER_NOT_FOUND, and failListener for every other outcome, including
     * transport failure.
     */
    override fun loginByEmail(email: String, successListener: (isExist: Boolean) -> Unit, failListener: () -> Unit) {
        currentEmail = Utils.getValidEmail(email)

        API.instance().login(
                mapOf("type" to "Email", "email" to currentEmail)
        ).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val json = response.body()
                    json?.run {
                        val newEmail = this["email"].asString
                        // A successful reply whose email field is empty is treated as a failure,
                        // not as a missing user.
                        if (newEmail != "") {
                            // isSuccessful is always true in this branch, so this reports that the
                            // user exists.
                            successListener.invoke(response.isSuccessful)
                        } else {
                            failListener.invoke()
                        }
                    } ?: run {
                        failListener.invoke()
                    }
                } else if (response.errorBody() != null) {
                    val errorResponse = try {
                        // The error body is read once as a string; any parse exception yields
                        // null, whose code never equals USER_NOT_FOUND, so unreadable errors reach
                        // failListener.
                        Gson().fromJson<ErrorResponseDataModel>(response.errorBody()!!.string(), ErrorResponseDataModel::class.java)
                    } catch (e: Exception) {
                        null
                    }

                    // Example: an error body whose code is USER_NOT_FOUND gives
                    // successListener(false), which lets the caller go on to registerNewUser with
                    // the stored email.
                    if (errorResponse?.code == USER_NOT_FOUND) {
                        // not exist
                        successListener.invoke(false)
                    } else {
                        failListener.invoke()
                    }
                } else {
                    failListener.invoke()
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                failListener.invoke()
            }
        })
    }

    /**
     * Registers the address stored in currentEmail by repeating the email login with a
     * registerNewUser flag; it reports true only when the saved user data contains a non-empty
     * token.
     */
    override fun registerNewUser(callback: (success: Boolean) -> Unit) {
        API.instance().login(
                mapOf("type" to "Email", "email" to currentEmail, "registerNewUser" to "true")
        ).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val data = response.body()?.toString()
                    if (data != null) {
                        try {
                            // saveUserData receives the raw JSON text; a null result falls through
                            // the elvis to callback(false), and a thrown exception is caught below
                            // with the same result.
                            AppConfig.saveUserData(data)?.run {
                                val token = this.token
                                if (token == null || token == "") {
                                    callback.invoke(false)
                                } else {
                                    AppConfig.token = token
                                    callback.invoke(true)
                                }
                            } ?: callback.invoke(false)
                        } catch (e: Exception) {
                            callback.invoke(false)
                        }
                    } else {
                        callback.invoke(false)
                    }
                } else {
                    callback.invoke(false)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                callback.invoke(false)
            }
        })
    }

    override fun setEmail(email: String) {
        currentEmail = Utils.getValidEmail(email)
    }

    /**
     * Validates an event pin and caches the event id, name, login-required flag and feed id in
     * AppConfig before the callback runs, so the caller can read them right away.
     */
    override fun checkEvent(pin: String, callback: (success: Boolean, isLoginRequired: Boolean) -> Unit) {
        API.instance().checkEvent(pin, true).enqueue(object : Callback<EventDataModel> {
            override fun onResponse(call: Call<EventDataModel>, response: Response<EventDataModel>) {
                if (response.isSuccessful) {
                    // Missing event fields are stored as empty strings, which overwrites values
                    // left by an earlier event.
                    val eventId = response.body()?.event?.id ?: ""
                    AppConfig.lastEventId = eventId

                    val eventName = response.body()?.event?.name ?: ""
                    AppConfig.lastEventName = eventName

                    // A missing flag defaults to true, so an event with incomplete data still
                    // demands login.
                    val isLoginRequired = response.body()?.event?.loginRequired ?: true
                    AppConfig.setIsEventLoginRequired(isLoginRequired)

                    val eventFeedId = response.body()?.event?.feed ?: ""
                    AppConfig.eventFeedId = eventFeedId

                    // Every non-successful reply or transport failure gives (false, false), so
                    // isLoginRequired only has meaning when success is true.
                    callback.invoke(response.isSuccessful, isLoginRequired)
                } else {
                    callback.invoke(false, false)
                }
            }

            override fun onFailure(call: Call<EventDataModel>, t: Throwable) {
                callback.invoke(false, false)
            }
        })
    }

    /**
     * Logs a login-attempt analytics event and then performs the pin login; the analytics type
     * parameter is "Email" for both branches.
     */
    override fun proceedLoginWithPinCode(type: String, pinCode: String, listener: (isSuccess: Boolean) -> Unit) {
        // If no setter has run in this session, the email from stored user data is used, or an
        // empty string if none is stored.
        if (currentEmail == "") {
            currentEmail = AppConfig.getUserData()?.email ?: ""
        }

        if (type == "Event") {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.eventLoginAttempt, hashMapOf(
                    AnalyticsTypes.Parameter.code to pinCode,
                    AnalyticsTypes.Parameter.email to currentEmail,
                    AnalyticsTypes.Parameter.type to "Email"
            ))
        } else {
            AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.loginAttempt, hashMapOf(
                    AnalyticsTypes.Parameter.code to pinCode,
                    AnalyticsTypes.Parameter.email to currentEmail,
                    AnalyticsTypes.Parameter.type to "Email"
            ))
        }

        loginWithPinCode(type, pinCode, listener)
    }

    /**
     * Performs the pin-code request without analytics. The listener reflects only the HTTP
     * outcome: a successful reply whose data cannot be saved still reports true after the stack
     * trace is printed.
     */
    fun loginWithPinCode(type: String, pinCode: String, listener: (isSuccess: Boolean) -> Unit) {
        API.instance().login(
                mapOf("type" to type, "email" to currentEmail, "permit" to pinCode)
        ).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val data = response.body()?.toString()
                    if (data != null) {
                        try {
                            AppConfig.saveUserData(data)?.run {
                                val loginType = type
                                val token = this.token
                                // A null or empty token leaves the token already in AppConfig in
                                // place.
                                token?.let {
                                    if (it != "") {
                                        AppConfig.token = it
                                    }
                                }

                                // Box logins copy the kit version only when it is non-empty, so an
                                // empty value keeps the previous one.
                                if (loginType == "Box") {
                                    if (this.box.kitVersion != "") {
                                        AppConfig.kitVersion = this.box.kitVersion
                                    }
                                }

                                if (loginType == "Event") {
                                    try {
                                        val eventFeedId = this.event.feed
                                        // A null or empty feed id is stored as an empty string, so
                                        // a feed from an earlier event does not persist.
                                        if (eventFeedId != null && eventFeedId != "") {
                                            AppConfig.eventFeedId = eventFeedId
                                        } else {
                                            AppConfig.eventFeedId = ""
                                        }
                                    } catch (e: Exception) {
                                        // missing event data leaves the feed id unchanged
                                    }

                                    // Runs for every Event login whose user data was saved, even
                                    // when the feed lookup above threw.
                                    AppConfig.setProductKitVersion()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Runs after all saving, whatever the parse result, so AppConfig is updated before
                // the caller continues.
                listener.invoke(response.isSuccessful)
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                listener.invoke(false)
            }
        })
    }

    /**
     * Re-authenticates with a stored token. A successful reply reports true even when saveUserData
     * returns null, since the listener call sits outside the run block.
     */
    override fun loginByToken(token: String, listener: (isSuccess: Boolean) -> Unit) {
        API.instance().login(mapOf(
                "type" to "Token",
                "authToken" to token
        )).enqueue(object : Callback <JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val data = response.body()?.toString()
                    if (data != null) {
                        try {
                            AppConfig.saveUserData(data)?.run {
                                val token = this.token
                                token?.let {
                                    if (it != "") {
                                        AppConfig.token = it
                                    }
                                }
                            }
                            listener.invoke(response.isSuccessful)
                        } catch (e: Exception) {
                            listener.invoke(false)
                        }
                    } else {
                        listener.invoke(false)
                    }
                } else {
                    // For a non-successful reply, the body text is compared with
                    // NetworkManager.NETWORK_ERROR, and a match counts as success.
                    val data = response.body()?.toString()
                    if (data == NetworkManager.NETWORK_ERROR) {
                        listener.invoke(true)
                    } else {
                        // Integer division groups status codes: 401/100 is 4, so any 4xx gives
                        // false, while 500/100 is 5 and other non-4xx codes give true.
                        if (response.code()/100 == 4) {
                            listener.invoke(false)
                        } else {
                            listener.invoke(true)
                        }
                    }
                }
            }

            // A transport failure reports false, unlike the non-4xx server errors above.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                listener.invoke(false)
            }
        })
    }

    /**
     * Logs in with a social provider token. The email is stored as given, without getValidEmail,
     * and is not sent. successListener(true) requires a non-empty token in the saved data,
     * USER_NOT_FOUND gives successListener(false), and anything else goes to failureListener.
     */
    override fun loginSocial(token: String, email: String, provider: String, successListener: (isUserExist: Boolean) -> Unit, failureListener: () -> Unit) {
        currentEmail = email

        API.instance().login(mapOf(
                "type" to "Social",
                "provider" to provider,
                "platform" to "android",
                "authToken" to token
        )).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val data = response.body()?.toString()
                    if (data != null) {
                        try {
                            AppConfig.saveUserData(data)?.run {
                                val token = this.token
                                if (token == null || token == "") {
                                    failureListener.invoke()
                                } else {
                                    AppConfig.token = token
                                    successListener.invoke(true)
                                }
                            } ?: failureListener.invoke()
                        } catch (e: Exception) {
                            failureListener.invoke()
                        }
                    } else {
                        failureListener.invoke()
                    }
                } else if (response.errorBody() != null) {
                    val errorResponse = try {
                        // Same error-body handling as loginByEmail: any parse failure becomes null
                        // and goes to failureListener.
                        Gson().fromJson<ErrorResponseDataModel>(response.errorBody()!!.string(), ErrorResponseDataModel::class.java)
                    } catch (e: Exception) {
                        null
                    }

                    if (errorResponse?.code == USER_NOT_FOUND) {
                        // not exist
                        successListener.invoke(false)
                    } else {
                        failureListener.invoke()
                    }
                } else {
                    failureListener.invoke()
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                failureListener.invoke()
            }
        })
    }

    /**
     * Compared with ErrorResponseDataModel.code in both loginByEmail and loginSocial to tell a
     * missing account apart from other errors.
     */
    val USER_NOT_FOUND = "USER_NOT_FOUND"
}
