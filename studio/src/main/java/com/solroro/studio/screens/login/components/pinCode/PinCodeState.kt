/*
 * Holds the Compose-observable state of a PIN entry screen and passes user actions to a
 * caller-supplied Listener. onPinEntered records each changed input and clears the wrong-PIN flag.
 * Once the input length matches pinSymbolsCount, it enables confirmation and reports the full code
 * to the listener. The caller answers a rejected code with wrongPinEntered, and clearPin empties
 * the input.
 */
package com.solroro.studio.screens.login.components.pinCode

import androidx.annotation.DrawableRes
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.solroro.studio.R
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.solroro.studio.components.toolbar.ToolbarItemConfig
import com.solroro.studio.services.DialogBoxSvc
import com.solroro.studio.utils.localized
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PinCodeState(
    @DrawableRes val titleIconResource: Int = R.drawable.pin_code_ic_mail,
    val titleText: String = "PinCodeTitle".localized,
    val pinSymbolsCount: Int = 4,
    val allowOnlyNumbers: Boolean = true,
    val useConfirmButton: Boolean = false,
    // needHelpText (required)
    val needHelpText: String,
    // listener (required)
    val listener: Listener,
) : KoinComponent {


  // Injected services ⤵️
  private val dialogBoxSvc: DialogBoxSvc by inject()
  // Injected services ⤴️

  public val dialogBoxVisible: State<Boolean> =   derivedStateOf { dialogBoxSvc.uiState.visible.value }

  var confirmButtonEnabled by mutableStateOf(false)

  var wrongPinMessage by mutableStateOf("PinWrongPin".localized)

  var allowRewrite by mutableStateOf(false)

  var enteredCode by mutableStateOf("")

  var showWrongPin by mutableStateOf(false)

  var userEmail by mutableStateOf("")

  var showLoading by mutableStateOf(false)

  val toolbarConfig: ToolbarConfig = ToolbarConfig(
    style = ToolbarConfig.Style.Light,
    startItem = ToolbarItemConfig.back { listener.onBackPressed() },
    endItem = ToolbarItemConfig.helpCustomAction {
      listener.onToolBarHelpPressed()
    },
  )

  // MARK: - Public methods ➡️

  fun onPinEntered(pinCode: String) {

    // Identical input is ignored, so a complete code that is emitted again does not reach the
    // listener twice.
    if (pinCode != enteredCode) {
      allowRewrite = false
      enteredCode = pinCode
      showWrongPin = false

      confirmButtonEnabled = (pinCode.length == pinSymbolsCount)

      // With pinSymbolsCount 4, "123" only updates state, while "1234" also enables confirmation
      // and calls the listener.
      if (pinCode.length == pinSymbolsCount) {
        listener.onPinEntered(pinCode)
      }
    }
  }

  fun onNeedHelpClick() {
    listener.onNeedHelpPressed()
  }

  fun clearPin() {
    // Only the code is reset, and showWrongPin, allowRewrite and confirmButtonEnabled keep their
    // values. Retyping the same digits afterwards fires the listener again because enteredCode now
    // differs.
    enteredCode = ""
  }

  // MARK: - Internal API ➡️

  fun wrongPinEntered() {
    allowRewrite = true
    showWrongPin = true
  }

  interface Listener {
    fun onPinEntered(pinCode: String)
    fun onNeedHelpPressed()
    fun onPinCodeScreenVisible()
    fun onBackPressed()
    /**
     * The empty default body lets implementers skip this callback.
     */
    fun onConfirmBtnClick() {}
    fun onToolBarHelpPressed()
  }
}
