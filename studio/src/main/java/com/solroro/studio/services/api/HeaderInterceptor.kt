/*
 * Copies each outgoing request, adds the platform headers to the copy and passes it on with
 * chain.proceed, so every call routed through this interceptor identifies its OS release and app
 * build.
 */
package com.solroro.studio.services.api

import android.os.Build
import com.solroro.studio.utils.Globals
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the platform headers to every outgoing API request.
 *
 *   • [HeaderInterceptor] — adds x-app-ver, x-os-info, Accept-Encoding (devMode).
 */
class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val request = original.newBuilder().apply {
            // Asks the server for uncompressed responses, and does so only while Globals.devMode
            // is on.
            if (Globals.devMode) addHeader("Accept-Encoding", "identity")
            addHeader("x-os-info", "Android/${Build.VERSION.RELEASE}")
            addHeader("x-app-ver", "10.15.5 649/production")
        }.build()
        return chain.proceed(request)
    }
}
