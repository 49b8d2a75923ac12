/*
 * Builds the screen where the user picks a login method: it inflates the layout, binds its views,
 * fills their texts with localized strings and sends each button tap to the presenter. The
 * presenter and isEventFlow are set from outside after creation. Taps that come before a presenter
 * is set do nothing. The back button passes control to the hosting activity.
 */
package com.solroro.canvas.View.Fragment.Login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solroro.canvas.Contracts.ILoginContract
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.Common.IntercomHelper
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.View.Fragment.BaseFragment

// 로그인 통합 화면
class LoginChooseMethodFragment : Fragment(), BaseFragment {
    companion object {
        val TAG = "LoginChooseMethodFragment"

        /**
         * Takes no arguments, so the caller must assign presenter and isEventFlow on the returned
         * instance.
         */
        fun newInstance(): LoginChooseMethodFragment {
            return LoginChooseMethodFragment()
        }
    }

    /**
     * This field and the other lateinit views are assigned only in onCreateView, so reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    /**
     * Read only by onBackPressed below.
     */
    var isEventFlow = false
    /**
     * Nullable, and every click handler calls it through a safe call, so while it is null the
     * login buttons do nothing.
     */
    var presenter: ILoginContract.IPresenter? = null

    lateinit var rootLayout: View
    lateinit var headerText: TextView
    lateinit var iOwnText: TextView
    lateinit var btnLoginGoogle: View
    lateinit var btnLoginFacebook: View
    lateinit var btnLoginEmail: View
    lateinit var btnLoginGoogleText: TextView
    lateinit var btnLoginFacebookText: TextView
    lateinit var btnBack: View
    lateinit var orText: TextView
    lateinit var iWantToBuyText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_login_choose_method, container, false)
        IntercomHelper.tryRegisterUser()
        super.onCreate(savedInstanceState)
        rootLayout = rootView.findViewById(R.id.root_lt)

        headerText = rootView.findViewById(R.id.header_text)
        iOwnText = rootView.findViewById(R.id.i_own_text)
        btnLoginGoogle = rootView.findViewById(R.id.btn_login_google)
        btnLoginFacebook = rootView.findViewById(R.id.btn_login_facebook)
        btnLoginEmail = rootView.findViewById(R.id.btn_login_email)
        // 구글 로그인 부분
        btnLoginGoogleText = rootView.findViewById(R.id.btn_login_google_text)
        // 페이스북 로그인 부분
        btnLoginFacebookText = rootView.findViewById(R.id.btn_login_facebook_text)
        btnBack = rootView.findViewById(R.id.btn_back)
        orText = rootView.findViewById(R.id.or_text)
        iWantToBuyText = rootView.findViewById(R.id.i_want_to_buy_text)

        // Each text comes from the localized extension, keyed by these strings.
        btnLoginGoogleText.text= "JoinWithGoogle".localized()
        btnLoginFacebookText.text= "JoinWithFacebook".localized()
        orText.text= "Or".localized()
        headerText.text = "LoginToStart".localized()
        iOwnText.text = "ChooseALoginMethod".localized()
        iWantToBuyText.text = "JoinWithYourEmail".localized()

        // When the fragment is detached, activity is null and the tap is ignored.
        btnBack.setOnClickListener { _ -> activity?.onBackPressed() }
        // 이메일 로그인 부분
        btnLoginEmail.setOnClickListener { _ ->
            presenter?.loginEmailButtonClicked()
        }

        // Runs every time the view is created, so a recreated view logs the screen again.
        AnalyticsUtils.logAmplitudeScreen(AnalyticsTypes.Screen.login)

        // 페이스북 로그인 부분
        btnLoginFacebook.setOnClickListener { _ -> presenter?.loginFaceBookButtonClicked() }
        // 구글 로그인 부분
        btnLoginGoogle.setOnClickListener { _ -> presenter?.loginGoogleButtonClicked() }
        return rootView
    }


    /**
     * Returns true only when isEventFlow is set, and false otherwise.
     */
    override fun onBackPressed(): Boolean {
        return when {
            isEventFlow -> true
            else -> false
        }
    }
}
