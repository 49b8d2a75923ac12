/*
 * Builds the sign-in screen and routes its social and email sign-in through the SignInState it is
 * given. A Google sign-in launcher and a Facebook login callback turn their results into uiState
 * callbacks or listener error reports. The UI is a scrolling column with a title, a subtitle, a
 * Google button, an email field and a send-PIN button. A terms text sits over the bottom of that
 * column. SocialButton is the round image button used for Google: a released press plays an
 * expanding, fading circle, and the action runs after it.
 */
package com.solroro.studio.screens.login.components.signIn

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solroro.studio.R
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.screens.login.components.googleSignIn.GoogleApiContract
import com.solroro.studio.ui.AppColor
import com.solroro.studio.ui.AppTextStyle
import com.solroro.studio.ui.RoundedOrange
import com.solroro.studio.ui.TextView
import com.solroro.studio.ui.UI
import com.solroro.studio.utils.compose.ScreenLifecycleAnalyticsEvents
import com.solroro.studio.utils.getLocalized
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.common.api.ApiException
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Every label, flag and text comes from uiState, and every user action and sign-in result goes
 * back to uiState or uiState.listener.
 */
@Composable
fun SignInScreen(uiState: SignInState) {
    // Keying remember on the listener keeps the same function reference across recompositions, so
    // a new one is made only when the listener object changes.
    ScreenLifecycleAnalyticsEvents(
        onScreenVisible = remember(uiState.listener) { uiState.listener::onSignInScreenVisible }
    )

    // Google Login
    val startGoogleLogin = if (uiState.googleSignInClientId != "") {
        // The launcher exists only when a client id is set; otherwise startGoogleLogin is null and
        // tapping the Google button does nothing.
        rememberLauncherForActivityResult(
            GoogleApiContract(uiState.googleSignInClientId)
        ) { task ->
            try {
                // getResult with ApiException rethrows a failed task as ApiException, so all
                // Google failures reach the catch block below.
                val account = task.getResult(ApiException::class.java)
                // A missing account and a missing idToken are both recorded in Crashlytics and
                // reported through the same onGoogleLoginError call, so the listener cannot tell
                // them apart.
                if (account == null) {
                    FirebaseCrashlytics.getInstance().recordException(Exception("google account is null"))
                    uiState.listener.onGoogleLoginError()
                } else {
                    val idToken = account.idToken
                    if (idToken == null) {
                        FirebaseCrashlytics.getInstance().recordException(Exception("google idToken is null"))
                        uiState.listener.onGoogleLoginError()
                    } else {
                        // Only a non-null ID token ever reaches onGoogleLogin.
                        uiState.onGoogleLogin(account.idToken ?: return@rememberLauncherForActivityResult)
                    }
                }
            } catch (e: ApiException) {
                // 12501: sign-in cancelled by the user
                if (e.statusCode != 12501) {
                    // Any status other than user cancellation is recorded, printed and reported,
                    // while cancellation stays silent.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                    uiState.listener.onGoogleLoginError()
                }
            }
        }
    } else null

    // FB Login
    val callbackManager = CallbackManager.Factory.create()
    val context = LocalContext.current
    // On success the access token string goes to uiState.onFbLogin, a cancel is ignored, and an
    // error reaches the listener with no details.
    LoginManager.getInstance().registerCallback(
        callbackManager,
        object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                uiState.onFbLogin(loginResult.accessToken.token)
            }
            override fun onCancel() {}
            override fun onError(error: FacebookException) { uiState.listener.onFacebookLoginError() }
        }
    )

    // The Box lets the terms text be laid over the BaseScreen content and pinned to the bottom
    // edge.
    Box(modifier = Modifier.fillMaxSize()) {
        // The toolbar setup and the loading spinner come from uiState, so showing progress is
        // controlled only by showSpinner.
        BaseScreen(
            config = uiState.toolbarConfig,
            backgroundColor = AppColor.backgroundMain,
            isLoading = uiState.showSpinner,
            showBackgroundImage = true,
            backgroundImageRes = R.drawable.app_background_d
        ) {
            // Vertical scrolling keeps the email field and the send button reachable on short
            // screens.
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                // with(UI) puts UI in scope as the receiver, which the Spacer call needs to
                // resolve.
                with(UI) { Spacer(10.dp) }
                UI.TextView(
                    text = getLocalized("SignInTitle"),
                    modifier = Modifier.padding(UI.Dimensions.pageHorizontalPadding).align(Alignment.CenterHorizontally),
                    style = AppTextStyle.h6,
                    color = AppColor.accent2,
                    align = TextAlign.Center
                )

                with(UI) { Spacer(18.dp) }
                UI.TextView(
                    text = getLocalized("SignInSubtitle"),
                    modifier = Modifier.padding(UI.Dimensions.pageHorizontalPadding).align(Alignment.CenterHorizontally),
                    style = AppTextStyle.button6,
                    color = AppColor.midtone1,
                    align = TextAlign.Center
                )

                with(UI) { Spacer(50.dp) }
                // The Row holds one button, so spacedBy has no effect until a second child is
                // added.
                Row(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),  // Adjust the space between buttons
                    verticalAlignment = Alignment.Top
                ) {
                    SocialButton(drawable = R.drawable.sign_in_google_btn) {
                        // The launcher is started with input 1.
                        startGoogleLogin?.launch(1)
                    }
                }

                with(UI) { Spacer(50.dp) }

                UI.TextView(
                    text = getLocalized("SignInSocialSubtitle"),
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(UI.Dimensions.pageHorizontalPadding),
                    style = AppTextStyle.button6,
                    color = AppColor.midtone1
                )

                with(UI) { Spacer(14.dp) }
                // The field shows uiState.emailText and sends each edit to emailTextChanged, so
                // the state holder owns the text.
                UI.TextField(
                    modifier = Modifier.padding(UI.Dimensions.pageHorizontalPadding),
                    text = uiState.emailText,
                    onValueChange = remember(uiState) { uiState::emailTextChanged },
                    placeholder = getLocalized("SignInEmailPlaceholder"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )

                with(UI) { Spacer(15.dp) }
                // The button is never disabled here, so every tap reaches onSendButtonClick
                // whatever the email text is.
                UI.Button.RoundedOrange(
                    modifier = Modifier.fillMaxWidth().padding(UI.Dimensions.pageHorizontalPadding),
                    text = getLocalized("SignInSendPinButton"),
                    action = remember(uiState) { uiState::onSendButtonClick },
                    enabled = true
                )
            }
        }

        // The paddings apply in order: horizontal page padding, then 20dp below, then the
        // navigation bar inset, so the text clears the system bar. Link taps go to onUrlClick.
        UI.TextView(
            text = uiState.agreeToTermsText,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(UI.Dimensions.pageHorizontalPadding)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
            style = AppTextStyle.body7,
            color = AppColor.midtone1,
            align = TextAlign.Center,
            onLinkClick = remember(uiState) { uiState::onUrlClick },
            linkColor = AppColor.midtone1
        )
    }
}

/**
 * Draws a circular image button and runs action only after a completed press has finished its fill
 * animation.
 */
@Composable
fun SocialButton(drawable: Int, action: () -> Unit) {
    // While true, new presses return at once, so a second press cannot start another animation or
    // fire action twice.
    var hasListenerStarted by remember { mutableStateOf(false) }
    // Goes from 0 to 1 during a press; that one value sets both the circle's growth and its fade.
    val animatable = remember { Animatable(0f) }
    val backgroundColor = AppColor.accent3

    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(AppColor.backgroundMain, CircleShape)
            .border(
                width = 0.6.dp,
                color = AppColor.midtone2,
                shape = CircleShape
            )
            .drawBehind {
                // The radius grows from zero to half the larger side while alpha drops to zero.
                // For a 60px-wide box at value 0.5, the radius is 15px and alpha is 0.5. At 1, the
                // radius is 30px and the circle is fully transparent.
                val radius = size.maxDimension / 2f * animatable.value
                val alpha = 1f - animatable.value
                drawCircle(
                    color = backgroundColor,
                    radius = radius,
                    alpha = alpha
                )
            }
            .pointerInput(Unit) {
                // Every exit from onPress, released or cancelled, ends by snapping back to 0 and
                // clearing the flag, so the button is ready for the next press.
                detectTapGestures(
                    onPress = {
                        // If we're still animating the button from the last click,
                        // return early
                        if (hasListenerStarted) return@detectTapGestures
                        hasListenerStarted = true

                        // Wait for the user to let go of the button
                        val wasReleased = tryAwaitRelease()

                        if (wasReleased) {
                            // animateTo suspends for the full 330ms, so the fill finishes before
                            // action runs.
                            animatable.animateTo(
                                targetValue = 1f,
                                animationSpec = tween(330)
                            )
                            // This runs only when tryAwaitRelease returns true. A cancelled press
                            // skips it and goes straight to the reset.
                            action.invoke()
                        }

                        animatable.snapTo(targetValue = 0f)
                        hasListenerStarted = false
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The image sits centred inside the circle, and contentDescription is null, so
        // accessibility services get no label for it.
        Image(
            modifier = Modifier.align(Alignment.Center),
            painter = painterResource(drawable),
            contentDescription = null
        )
    }
}
