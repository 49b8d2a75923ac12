/*
 * Adds the stored auth token as the authorization header to requests from API methods marked
 * @AuthRequired, and passes every other request through untouched.
 */
package com.solroro.studio.services.api

import android.util.Log
import com.solroro.studio.services.auth.AuthenticationSvc
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Invocation
import java.io.IOException

class AuthInterceptor : Interceptor, KoinComponent {
  private val authenticationSvc: AuthenticationSvc by inject()

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()

    val invocation = request.tag(Invocation::class.java)
    val method = invocation?.method()
    // Requests with no Invocation tag give a null method here and are sent without the token.
    val authRequired = method?.getAnnotation(AuthRequired::class.java)

    Log.v("AuthRequired", authRequired.toString())
    if (authRequired == null) {
      return chain.proceed(request)
    }

    val token = authenticationSvc.getAuthToken()

    try {
      val response = chain.proceed(createRequestWithToken(chain, token))
      return response
    } catch (error: Exception) {
      // Failures are wrapped as IOException, so safeApiCall's catch turns them into code 0.
      throw IOException(error)
    }
  }

  private fun createRequestWithToken(
    chain: Interceptor.Chain,
    value: String?
  ): Request {
    // With a null token the request is sent as is rather than failing; header() replaces any
    // authorization value already on the request.
    return value?.let {
      chain.request().newBuilder()
        .header("authorization", it)
        .build()
    } ?: run {
      chain.request()
    }
  }
}
