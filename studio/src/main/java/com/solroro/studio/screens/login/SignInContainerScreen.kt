/*
 * Hosts the sign-in flow in one composable. It builds a SignInViewModel bound to the nav params id
 * and hands it the software keyboard controller. It then draws the login-method, pin-code and
 * age-gate screens from the view model's uiState flags. The pin-code and age-gate screens slide in
 * and out from the right, while the login-method screen appears without animation. Back presses
 * reach the view model only while the uiState's back-handler flag is true.
 */
package com.solroro.studio.screens.login

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solroro.studio.solroroApp.NavigationTransition
import com.solroro.studio.screens.login.components.ageGate.AgeGateScreen
import com.solroro.studio.screens.login.components.pinCode.PinCodeScreen
import com.solroro.studio.screens.login.components.signIn.SignInScreen
import com.solroro.studio.screens.login.model.LoginNavParams

@Composable
fun SignInContainerScreen(
  loginNavParamsId: LoginNavParams.Id,
) {
  // viewModel() calls this factory only when no SignInViewModel is stored yet, so a later change
  // of loginNavParamsId does not rebuild it.
  val viewModel =
    viewModel<SignInViewModel>(
      factory =
        object : ViewModelProvider.NewInstanceFactory() {
          override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SignInViewModel(loginNavParamsId) as T
        },
    )
  val keyboard = LocalSoftwareKeyboardController.current
  // Keyed on the controller, so the view model is given a new one whenever the composition local
  // changes.
  LaunchedEffect(keyboard) { viewModel.keyboardController = keyboard }
  val uiState = viewModel.uiState
  val signInScreenState = viewModel.signInState
  val pinCodeSignInScreenState = viewModel.pinCodeState
  val ageGateScreenState = viewModel.ageGateScreenState
  // The flags are independent, so more than one screen can be composed at once.
  if (uiState.showLoginMethodScreen) SignInScreen(signInScreenState)
  AnimatedVisibility(
    visible = uiState.showPinCodeScreen,
    enter = NavigationTransition.slideInRightAnimation,
    exit = NavigationTransition.slideOutRightAnimation,
  ) {
    PinCodeScreen(pinCodeSignInScreenState)
  }
  AnimatedVisibility(
    visible = uiState.showAgeGateScreen,
    enter = NavigationTransition.slideInRightAnimation,
    exit = NavigationTransition.slideOutRightAnimation,
  ) {
    AgeGateScreen(ageGateScreenState)
  }
  // Reading .value subscribes to the derived state, so the handler is turned on and off as the
  // screens and dialog change.
  BackHandler(enabled = uiState.backHandlerEnabled.value) { viewModel.backPressed() }
}
