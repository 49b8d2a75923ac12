/*
 * Shows the web page named by the "url" extra full screen in a WebView; links open in the same
 * view, and Back goes back in the page history before it closes the activity.
 */
package com.solroro.canvas.View.Activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class WebActivity : BaseActivity() {

	lateinit var webView: WebView

	@SuppressLint("SetJavaScriptEnabled")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		webView = WebView(this)
		webView.settings.javaScriptEnabled = true
		webView.webViewClient = WebViewClient()
		setContentView(webView)
		intent.getStringExtra("url")?.let { webView.loadUrl(it) }
	}

	@Deprecated("Deprecated in Java")
	override fun onBackPressed() {
		if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
	}
}
