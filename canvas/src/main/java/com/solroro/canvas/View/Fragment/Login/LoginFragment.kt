/*
 * Hosts the login flow as a container that adds child screens (method chooser, email entry, PIN or
 * event-code entry) into its frame and passes their actions to a LoginPresenter. When the view is
 * created it sets up the Facebook and Google sign-in clients and builds the presenter. start()
 * then picks the first screen from the stored token and the event-flow arguments. Both social
 * sign-ins end in presenter.loginSocial, and the presenter answers through the IView methods here,
 * which hide loading, show errors, swap screens or call openMainApp. Results leave only through
 * finishCallback: true after login, false when back navigation leaves the flow.
 */
package com.solroro.canvas.View.Fragment.Login

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.solroro.canvas.Contracts.ILoginContract
import com.solroro.canvas.Presenter.LoginPresenter
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.AppConfig
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.BaseFragment
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import java.io.Serializable

class LoginFragment : Fragment(), BaseFragment, ILoginContract.IView {
    var loginPresenter: LoginPresenter? = null
    lateinit var loginFragmentFrame : FrameLayout
    lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Request code passed to startActivityForResult for the Google intent and matched again in
     * onActivityResult; it stays 0 for the fragment's life.
     */
    private var GOOGLE_SIGN_IN_REQUEST_CODE = 0
    lateinit var fbCallbackManager: CallbackManager

    /**
     * Called with true by openMainApp and with false by onBackPressed; when newInstance got no
     * callback it stays null and neither outcome is reported.
     */
    private var finishCallback : ((fragment : Fragment, isSuccess:Boolean)->Unit)? = null
    /**
     * When true, start() skips token login and goes to event-code handling; the flag is also given
     * to child screens and to loginSocial.
     */
    private var isEventFlow = false
    /**
     * Event code from the arguments; a non-empty value makes start() submit it directly instead of
     * showing the code entry screen.
     */
    private var predefinedEventCode = ""

    companion object {
        val BOX_PIN_COUNT = 8
        val LOGIN_PIN_COUNT = 4
        val EVENT_PIN_COUNT = 4

        val TAG = "LoginFragment"

        val FINISH_CALLBACK = "FINISH_CALLBACK"
        val IS_EVENT_FLOW = "IS_EVENT_FLOW"
        val EVENT_CODE = "CODE"

        /**
         * Arguments are written only when finishCallback is non-null, so isEventFlow and code are
         * dropped otherwise and onCreate falls back to false and "". For example,
         * newInstance(isEventFlow = true) with no callback runs a normal, non-event login.
         */
        fun newInstance(
            finishCallback : ((fragment : Fragment, isSuccess:Boolean)->Unit)? = null,
            isEventFlow : Boolean = false,
            code : String = ""
        ): LoginFragment {
            return LoginFragment().apply {
                arguments = Bundle().apply {
                    if(finishCallback != null) {
                        putSerializable(FINISH_CALLBACK, finishCallback as Serializable)
                        putBoolean(IS_EVENT_FLOW, isEventFlow)
                        putString(EVENT_CODE, code)
                    }
                }
            }
        }
    }

    lateinit var rootView: View


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments bundle the fields keep their defaults: no callback, no event flow,
        // empty code.
        arguments?.run {
            // A failed cast is caught and printed so the fragment still opens, just without a
            // callback.
            try {
                finishCallback = getSerializable(FINISH_CALLBACK) as ((fragment : Fragment, isSuccess:Boolean)->Unit)?
            }
            catch (e : Exception) {
                e.printStackTrace()
            }
            isEventFlow = getBoolean(IS_EVENT_FLOW)
            // The default "" covers a missing key, which start() treats as no predefined code.
            predefinedEventCode = getString(EVENT_CODE, "")
        }
    }

    fun getGOOGLE_SIGN_IN_REQUEST_CODE() = GOOGLE_SIGN_IN_REQUEST_CODE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_login, container, false)
        IntercomHelper.tryRegisterUser()

        loginFragmentFrame = rootView.findViewById(R.id.login_fragment_frame) as FrameLayout

        // Login
        fbCallbackManager = CallbackManager.Factory.create()
        // Registering here, before any sign-in starts, lets Facebook results delivered through
        // fbCallbackManager reach faceBookLoginCallback.
        LoginManager.getInstance().registerCallback(fbCallbackManager, faceBookLoginCallback)
        // The ID token and email requested here become account.idToken and account.email in
        // handleGoogleSignInResult.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(requireContext(), gso)

        // The presenter must exist before start() runs, because start() and every child screen
        // call into it.
        loginPresenter = LoginPresenter(this@LoginFragment)

        AnalyticsUtils.logAmplitudeScreen(AnalyticsTypes.Screen.login)
        if (childFragmentManager.fragments.isEmpty()) start()
        return rootView
    }

    /**
     * Picks the first screen. With an empty token, an active and required event login is switched
     * off. With a stored token outside the event flow, token login starts while the chooser is
     * still shown. In the event flow, code "1234" is submitted at once under a loading overlay,
     * and "" shows code entry.
     */
    fun start() {
        val token = AppConfig.getToken()
        if(token == "") {
            if(AppConfig.isEventLogin() && AppConfig.getIsEventLoginRequired()) {
                AppConfig.setIsEventLogin(false)
            }
        }
        else {
            // In the event flow a stored token is not used to log in from here.
            if (!isEventFlow) loginPresenter?.loginByToken(token)
        }

        if(isEventFlow) {
            if(predefinedEventCode != ""){
                (activity as MainActivity?)?.run{ showLoading() }
                loginPresenter?.eventCodeEntered(predefinedEventCode)
            } else {
                showEventCodeFragment()
            }
        }
        else showLoginChooseMethodFragment()
    }

    /**
     * Posted to the UI thread so the presenter can call this from any thread.
     */
    override fun showError() {
        activity?.runOnUiThread {
            (activity as MainActivity?)?.showErrorMessageBox()
        }
    }

    /**
     * Logging out first makes the Facebook dialog start fresh; the email permission lets the Graph
     * request below read the address.
     */
    override fun signInFaceBook() {
        (activity as MainActivity?)?.showLoading()
        LoginManager.getInstance().logOut()
        LoginManager.getInstance().logInWithReadPermissions(this, fbCallbackManager, listOf("email"))
    }

    override fun signInGoogle() {
        (activity as MainActivity?)?.showLoading()
        // Signing out before taking signInIntent keeps a previously chosen account from being
        // reused without the picker.
        mGoogleSignInClient.signOut()
        val signInIntent = mGoogleSignInClient.signInIntent
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST_CODE)
    }

    /**
     * Hides the overlay shown by signInFaceBook or signInGoogle before going on or showing the
     * error box.
     */
    override fun loginSocialResult(isSuccess: Boolean) {
        activity?.runOnUiThread {
            (activity as MainActivity?)?.hideLoading()
            if (isSuccess) openMainApp()
            else showError()
        }
    }

    /**
     * Called after an event code is accepted but a login is still needed; the keyboard is hidden
     * so the chooser is not covered.
     */
    override fun requestLoginForEvent() {
        (activity as MainActivity?)?.hideLoading()
        Utils.hideKeyboard(requireContext(), rootView)
        showLoginChooseMethodFragment()
    }

    /**
     * The PIN screen is found by tag; if none is attached, only the analytics event is logged.
     */
    override fun wrongEventCode() {
        (activity as MainActivity?)?.hideLoading()

        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.enteredInvalidEventCode,
            hashMapOf(Pair(AnalyticsTypes.Parameter.location, AnalyticsTypes.Screen.login)))
        (childFragmentManager.findFragmentByTag(LoginPinCodeFragment.TAG) as LoginPinCodeFragment?)?.wrongPin()
    }

    override fun wrongPinCode() {
        (activity as MainActivity?)?.hideLoading()

        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.wrongPin)
        (childFragmentManager.findFragmentByTag(LoginPinCodeFragment.TAG) as? LoginPinCodeFragment)?.wrongPin()
    }

    /**
     * The screen is added rather than replaced and put on the back stack, so back pops it and
     * shows the screen underneath, with the slide-out animation.
     */
    override fun showEmailFragment() {
        val fragment = LoginEmailFragment.newInstance().apply {
            presenter = loginPresenter
            isEventFlow = this@LoginFragment.isEventFlow
        }
        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
            .add(R.id.login_fragment_frame, fragment, LoginEmailFragment.TAG)
            .addToBackStack(LoginEmailFragment.TAG)
            .commit()

    }

    /**
     * Clears the loading overlay, then stacks the PIN screen the same way as the email screen.
     */
    override fun showPinCodeFragment() {
        (activity as MainActivity?)?.hideLoading()

        val fragment = LoginPinCodeFragment.newInstance().apply {
            presenter = loginPresenter
            isEventFlow = this@LoginFragment.isEventFlow
        }

        childFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
            .add(R.id.login_fragment_frame, fragment, LoginPinCodeFragment.TAG)
            .addToBackStack(LoginPinCodeFragment.TAG)
            .commit()
    }

    /**
     * Added without back stack or animation, as the root screen of the event flow, so back from it
     * reaches onBackPressed with a single child.
     */
    fun showEventCodeFragment() {
        val fragment = LoginPinCodeFragment.newInstance().apply {
            presenter = loginPresenter
            type = LoginPinCodeFragment.PinCodeType.EventCode
        }

        childFragmentManager.beginTransaction()
            .add(R.id.login_fragment_frame, fragment, LoginPinCodeFragment.TAG)
            .commit()
    }

    fun showLoginChooseMethodFragment() {
        val fragment = LoginChooseMethodFragment.newInstance().apply {
            presenter = loginPresenter
            isEventFlow = this@LoginFragment.isEventFlow
        }

        val transaction = childFragmentManager.beginTransaction()
        // The chooser goes on the back stack only when it follows manual event-code entry, so back
        // returns to the code screen; otherwise it is the root screen.
        if(isEventFlow && predefinedEventCode == ""){
            transaction.addToBackStack(LoginChooseMethodFragment.TAG)
            transaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
        }
        transaction.add(R.id.login_fragment_frame, fragment, LoginChooseMethodFragment.TAG).commit()
    }

    /**
     * On failure the stored token is cleared and, as start() does for an empty token, a required
     * event login is switched off; the chooser already shown stays.
     */
    override fun tokenReceived(isSuccess: Boolean) {
        if (isSuccess) openMainApp()
        else {
            AppConfig.setToken("")
            if(AppConfig.isEventLogin() && AppConfig.getIsEventLoginRequired()) {
                AppConfig.setIsEventLogin(false)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Google request code is handled here; other results just reach the superclass.
        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled; a null ID token or email
     * becomes "" before going to the presenter with provider "Google".
     */
    fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            loginPresenter?.loginSocial(
                account?.idToken ?: "",
                account?.email ?: "",
                "Google",
                isEventFlow
            )

            Log.v("google_sign_in", "success")
        } catch (e: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            (activity as MainActivity?)?.hideLoading()
            Log.w("google_sign_in", "signInResult:failed code=" + e.statusCode)
        }
    }

    /**
     * On success a Graph "me" request asking only for the email field runs asynchronously, and its
     * callback sends the access token, the email ("" when absent) and provider "Facebook" to the
     * presenter.
     */
    var faceBookLoginCallback: FacebookCallback<LoginResult> = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
            val request = GraphRequest.newMeRequest(
                loginResult.accessToken
            ) { jsonObject, response ->
                loginPresenter?.loginSocial(
                    loginResult.accessToken.token ?: "",
                    jsonObject?.optString("email", "") ?: "",
                    "Facebook",
                    isEventFlow
                )

            }
            val parameters = Bundle()
            parameters.putString("fields", "email")
            request.parameters = parameters
            request.executeAsync()
        }

        // Cancel and error only hide the overlay from signInFaceBook; nothing is reported to the
        // presenter.
        override fun onCancel() {
            (activity as MainActivity?)?.hideLoading()
        }

        override fun onError(error: FacebookException) {
            (activity as MainActivity?)?.hideLoading()
        }
    }


    /**
     * Hides the keyboard, then after 300 ms registers the user, pops the activity back stack down
     * to and including the entry named TAG, and reports success through finishCallback.
     */
    override fun openMainApp() {
        Utils.hideKeyboard(requireContext(), rootView)
        Handler().postDelayed({
            IntercomHelper.tryRegisterUser()
            activity?.supportFragmentManager?.run{
                popBackStack(
                    TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }
            finishCallback?.invoke(this, true)
        }, 300)
    }


    /**
     * Both providers are signed out every time the fragment starts, so no social session carries
     * over into a new login attempt.
     */
    override fun onStart() {
        super.onStart()
        mGoogleSignInClient.signOut()
        LoginManager.getInstance().logOut()
        Log.v("google_sign_in", "account")
    }


    /**
     * The top child decides first. If it returns true and is the only child, the flow ends with
     * false and true is returned; with more children the child stack is popped and false is
     * returned. If it returns false, or the top child is not a BaseFragment or there are no
     * children, the flow ends with false and true is returned.
     */
    override fun onBackPressed(): Boolean {
        val lastFragment = childFragmentManager.fragments.lastOrNull()
        val fragmentsCount = childFragmentManager.fragments.count()

        return when(lastFragment) {
            is BaseFragment -> {
                when(lastFragment.onBackPressed()){
                    true -> {
                        if(fragmentsCount == 1) {
                            finishCallback?.invoke(this, false)
                            true
                        } else {
                            childFragmentManager.popBackStack()
                            false
                        }
                    }
                    false -> {
                        finishCallback?.invoke(this, false)
                        true
                    }
                }
            }
            else -> {
                finishCallback?.invoke(this, false)
                true
            }
        }
    }
}
