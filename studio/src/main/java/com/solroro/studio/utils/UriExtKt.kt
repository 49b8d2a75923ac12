package com.solroro.studio.utils

import android.net.Uri
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Parses the Uri's string form as an OkHttp HttpUrl and throws if it is invalid.
 */
fun Uri.toHttpUrl(): HttpUrl = toString().toHttpUrl()
