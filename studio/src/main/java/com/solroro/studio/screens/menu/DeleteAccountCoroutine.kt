/*
 * Deletes the account behind a loading indicator, then shows an error or logs out.
 */
package com.solroro.studio.screens.menu

import com.solroro.studio.solroroApp.components.LoadingState

internal suspend fun MenuViewModel.deleteAccountFlow() {
  uiState.loadingState = LoadingState.Visible
  val isSuccess = authenticationSvc.deleteAccount()
  uiState.loadingState = LoadingState.Hidden

  if (!isSuccess) {
    showDeleteAccountError()
  } else {
    // On success the unsubscribe message box is shown, if the service asks for it, before logOut
    // runs.
    if (authenticationSvc.shouldShowUnsubscribeMessage()) {
      showUnsubscribeMessageBox()
    }
    authenticationSvc.logOut()
  }
}
