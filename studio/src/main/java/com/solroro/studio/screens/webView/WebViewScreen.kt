/*
 * Shows a URI in a full-size web view inside a base screen with a light toolbar on a black
 * background. The base screen's loader stays visible until the web view state reports that loading
 * has finished.
 */
package com.solroro.studio.screens.webView

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.solroro.studio.components.BaseScreen
import com.solroro.studio.components.toolbar.ToolbarConfig
import com.google.accompanist.web.AccompanistWebViewClient
import com.google.accompanist.web.LoadingState
import com.google.accompanist.web.WebView
import com.google.accompanist.web.rememberWebViewState

@Composable
fun WebViewScreen(
  uri: Uri
) {
  // Remembered so the same toolbar config object is reused across recompositions.
  val config = remember { ToolbarConfig(ToolbarConfig.Style.Light) }
  // Held outside BaseScreen's content so that content can switch off the loader BaseScreen draws.
  val showLoader = remember { mutableStateOf(true) }

  BaseScreen(
    config = config,
    backgroundColor = Color.Black,
    isLoading = showLoader.value,
  ) {
    val state = rememberWebViewState(url = uri.toString())
    // Once loading finishes the loader is hidden; the flag is never set back to true for
    // this screen instance.
    if (state.loadingState is LoadingState.Finished) {
      showLoader.value = false
    }
    // JavaScript and DOM storage are enabled in onCreated, when the web view is created.
    WebView(
      state = state,
      modifier = Modifier.fillMaxSize(),
      client = AccompanistWebViewClient(),
      onCreated = {
        it.settings.javaScriptEnabled = true
        it.settings.domStorageEnabled = true
      }
    )
  }

}
