/*
 * Exposes a menu's UI state to Compose by getting a MenuViewModel for the given menuID and
 * returning its uiState. It also hands the view model a lambda that looks up the hosting Activity
 * on demand. That lambda is registered again whenever the composition's Context changes.
 */
package com.solroro.studio.screens.menu

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solroro.studio.screens.menu.model.MenuID

@Composable
fun menuUIState(menuID: MenuID): MenuUIState {
    // The factory ignores modelClass and always builds MenuViewModel(menuID), so the unchecked
    // cast holds only when MenuViewModel is requested. The store runs it only the first time for
    // this owner and class; later calls reuse the cached instance even if menuID differs.
    val factory = object : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MenuViewModel(menuID) as T
        }
    }
    val vm: MenuViewModel = viewModel(factory = factory)

    // Compose 환경의 Context 를 타고 올라가 Activity 를 추출해 넘긴다.
    val context = LocalContext.current
    // Keyed on context, so the finder is set after the first composition and set again only when
    // the Context instance changes.
    LaunchedEffect(context) {
        vm.setFindActivity {
            var current: Context? = context
            var activity: Activity? = null
            // The loop stops at the first non-wrapper and returns null if none of the chain is an
            // Activity; e.g. a ContextThemeWrapper around an Activity yields the Activity on the
            // second pass.
            while (current is ContextWrapper) {
                if (current is Activity) {
                    activity = current
                    break
                }
                current = current.baseContext
            }
            activity
        }
    }

    return vm.uiState
}
