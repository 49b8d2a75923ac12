/*
 * Shows an email-only login form: inflates the layout, sets localized texts, sizes the panel from
 * the screen width, and focuses the email field with the keyboard open. A text watcher swaps the
 * login button background as the typed text passes or fails Utils.isValidEmail. A tap on the
 * button logs an analytics event and, for a valid email, asks MainActivity to show loading and
 * passes the email and isEventFlow to the presenter. The caller must set presenter and isEventFlow, since newInstance
 * sets neither.
 */
package com.solroro.canvas.View.Fragment.Login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solroro.canvas.Contracts.ILoginContract
import com.solroro.canvas.R
import com.solroro.canvas.Utils.Analytics.AnalyticsTypes
import com.solroro.canvas.Utils.Analytics.AnalyticsUtils
import com.solroro.canvas.Utils.CustomListener.ISimpleTextWatcher
import com.solroro.canvas.Utils.Extensions.localized
import com.solroro.canvas.Utils.Utils
import com.solroro.canvas.View.Activity.MainActivity
import com.solroro.canvas.View.Fragment.BaseFragment
import kotlin.math.roundToInt

class LoginEmailFragment : Fragment(), BaseFragment {

    /**
     * All lateinit views are assigned in onCreateView, so the listeners below must not run before
     * it.
     */
    lateinit var rootView: View
    /**
     * When this is null, a login tap reaches no presenter and no login call is made.
     */
    var presenter: ILoginContract.IPresenter? = null
    lateinit var mainContainer: View
    lateinit var headerText: TextView
    lateinit var emailLabel: TextView
    lateinit var emailField: EditText

    lateinit var btnLogin: View
    lateinit var btnLoginText: TextView
    lateinit var btnBack: View
    /**
     * Passed unchanged to emailLogin.
     */
    var isEventFlow = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_login_email, container, false)

        mainContainer = rootView.findViewById(R.id.main_container)
        headerText = rootView.findViewById(R.id.header_text)
        emailLabel = rootView.findViewById(R.id.email_label)
        emailField = rootView.findViewById(R.id.email_field)

        btnLogin = rootView.findViewById(R.id.btn_login)
        btnLoginText = rootView.findViewById(R.id.btn_login_text)
        btnBack = rootView.findViewById(R.id.btn_back)
        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        headerText.text = "LoginJoinWithEmailTitle".localized()
        emailLabel.text = "EnterEmailToLogin".localized()
        btnLoginText.text = "LoginButton".localized()

        // Sets the panel to 70% of screen width, rounded; for example, 1080 px gives 756 px.
        mainContainer.layoutParams.width = (Utils.getScreenWidth() * 0.7f).roundToInt()

        // Posted so focus and the keyboard are requested once the field has been laid out in the
        // window.
        emailField.post {
            emailField.requestFocus()
            Utils.showKeyboard(requireContext())
        }

        emailField.addTextChangedListener(emailFieldTextChangeListener)

        btnLogin.setOnClickListener(btnLoginClickListener)
        return rootView
    }

    /**
     * Hides the keyboard and always reports the back press as handled.
     */
    override fun onBackPressed(): Boolean {
        hideKeyboard()
        return true
    }

    var btnLoginClickListener = View.OnClickListener {
        AnalyticsUtils.logAmplitudeEvent(AnalyticsTypes.Event.loginButtonTapped)
        // Login is only requested for text that passes the same check the text watcher uses.
        if (Utils.isValidEmail(emailField.text.toString())) {
            (activity as MainActivity?)?.showLoading()
            presenter?.emailLogin(emailField.text.toString(), isEventFlow)
        }
    }

    // Switches the login button background depending on whether the typed email is valid
    var emailFieldTextChangeListener: ISimpleTextWatcher = object : ISimpleTextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (Utils.isValidEmail(s.toString())) {
                // Only the background changes here; the click listener stays attached either way.
                btnLogin.setBackgroundResource(R.drawable.btn_start_bg)
            } else {
                btnLogin.setBackgroundResource(R.drawable.btn_start_bg_disabled)
            }
        }
    }

    fun hideKeyboard() {
        Utils.hideKeyboard(requireContext(), emailField)
        emailField.clearFocus()
    }

    companion object {
        val TAG = "LoginEmailFragment"
        fun newInstance(): LoginEmailFragment {
            return LoginEmailFragment()
        }
    }

}
