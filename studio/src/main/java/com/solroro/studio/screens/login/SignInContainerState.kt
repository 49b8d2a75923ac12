/*
 * Holds the Compose-observable flags that choose which sign-in screen shows, starting with only
 * the login-method screen.
 */
package com.solroro.studio.screens.login

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.services.DialogBoxSvc
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SignInContainerState : KoinComponent {
  var showAgeGateScreen: Boolean by mutableStateOf(false)

  var showPinCodeScreen: Boolean by mutableStateOf(false)

  var showLoginMethodScreen: Boolean by mutableStateOf(true)

  private val dialogBoxSvc by inject<DialogBoxSvc>()

  /**
   * Back handling is on only while the pin-code or age-gate screen is up and no dialog is visible,
   * so a pin-code screen with a dialog open gives false.
   */
  val backHandlerEnabled: State<Boolean> =
    derivedStateOf {
      (showAgeGateScreen || showPinCodeScreen) && !dialogBoxSvc.uiState.visible.value
    }
}
