package com.solroro.studio.screens.login.components.signIn

import android.net.Uri
import android.text.Spanned
import android.text.SpannedString
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.components.DialogBoxButtonColor
import com.solroro.studio.components.DialogBoxButtonModel
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.solroroApp.ScreenRoute
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.services.NavigationSvc
import com.solroro.studio.utils.isValidEmail
import com.solroro.studio.utils.localized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SignInState(
  // listener (required)
  val listener: Listener,
) : KoinComponent {
  // MARK: - Private properties ➡️

  // Injected services ⤵️
  private val dialogBoxSvc: DialogBoxSvc by inject()

  private val appConfigSvc: AppConfigSvc by inject()
  private val navigationSvc: NavigationSvc by inject()
  // Injected services ⤴️

  // MARK: - Public properties ➡️
  public val agreeToTermsText: Spanned = "SignInFooter".localized(appConfigSvc.appTermsUrl(), appConfigSvc.privacyPolicyUrl())


  val toolbarConfig: ToolbarConfig = ToolbarConfig(
    style = ToolbarConfig.Style.Light,
    startItem = ToolbarItemConfig.back { listener.onToolbarBackButton() },
    endItem = ToolbarItemConfig.help,
  )

  /**
   * A getter rather than a stored value, so each read goes back to AppConfigSvc.
   */
  val googleSignInClientId: String get() = appConfigSvc.googleSignInClientId

  public var emailText by mutableStateOf<String>("")

  var actualEmailText by mutableStateOf<String>("")

  var showSpinner by mutableStateOf(false)

  // MARK: - Public methods ➡️

  fun emailTextChanged(text: String) {
    emailText = text
  }

  fun onUrlClick(url: Uri) {
    // The tapped link opens inside the app's WebView route.
    navigationSvc.navigate(ScreenRoute.WebView.createDestination((url)))
  }

  fun onSendButtonClick() {
    actualEmailText = emailText.trim()
    if (!actualEmailText.isValidEmail()) {
      // show dialog box
      showDialogBox(
        "DialogBoxGenericErrorTitle".localized,
        "SignInIncorrectEmailDescription".localized,
      )

      // An invalid address stops here, so onBtnSendClick only ever receives a trimmed address that
      // passed isValidEmail.
      return
    }

    listener.onBtnSendClick(actualEmailText)
  }

  fun onGoogleLogin(token: String) {
    // call listener indicating success
    listener.onSocialLogin("Google", token)
  }

  fun onFbLogin(token: String) {

    // call listener indicating success
    listener.onSocialLogin("Facebook", token)
  }

  // MARK: - Private methods ➡️

  private fun showDialogBox(title: String, body: String) {
    dialogBoxSvc.showRegularDialogBox(
      SpannedString(title),
      SpannedString(body),
      listOf(
        DialogBoxButtonModel(
          "DialogBoxGotIt".localized,
          DialogBoxButtonColor.Positive,
        ),
      ),
    )
  }

  interface Listener {
    // Screen is visible
    fun onSignInScreenVisible()

    // Back button pressed
    // Triggered when the user clicks on the back button in the toolbar
    fun onToolbarBackButton()

    // Login failed
    // Triggered when the Google Login fails
    fun onGoogleLoginError()

    // Login failed
    // Triggered when the FB Login fails
    fun onFacebookLoginError()

    /**
     * provider is the literal "Google" or "Facebook" passed by the two callers above.
     */
    fun onSocialLogin(provider: String, token: String)

    fun onBtnSendClick(email: String)
  }
}
