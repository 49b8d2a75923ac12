/*
 * Builds the Retrofit API proxy on an OkHttp client and turns calls into APIResponse values
 * instead of exceptions. init reads the base URL from AppConfigSvc and must run before api or
 * client is used, since both are lateinit. Every request passes through the interceptors in the
 * order they are added: client-info headers first, then AuthInterceptor adding the token for
 * @AuthRequired methods, then ApiErrorInterceptor logging out on a 401. safeApiCall folds thrown
 * exceptions, empty bodies and error bodies into the result, error and code fields.
 */
package com.solroro.studio.services.api

import android.os.Build
import com.solroro.studio.services.AppConfigSvc
import com.solroro.studio.utils.Globals
import com.solroro.studio.utils.toHttpUrl
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

class APISvc : KoinComponent {
  lateinit var api: API
  lateinit var client: OkHttpClient

  private val appConfigSvc: AppConfigSvc by inject()

  fun init() {
    api = createApiService()

  }


  @OptIn(ExperimentalSerializationApi::class)
  private fun createApiService(): API {
    val baseUrl = appConfigSvc.apiBaseUrl

    val builder = OkHttpClient.Builder()
      .readTimeout(15, TimeUnit.SECONDS)
      .connectTimeout(15, TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .addInterceptor(object : Interceptor {
        @Throws(java.io.IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
          val builder = chain.request().newBuilder()
          // Setting Accept-Encoding by hand makes OkHttp skip its own gzip handling, so dev-mode
          // responses arrive uncompressed.
          if (Globals.devMode) {
            builder.addHeader("Accept-Encoding", "identity")
          }
          builder.addHeader("x-os-info", "Android/" + Build.VERSION.RELEASE)
          builder.addHeader("x-app-ver", "10.14.5 640/production")
          val modifiedRequest = builder.build()
          return chain.proceed(modifiedRequest)
        }
      })
      .addInterceptor(AuthInterceptor())
      .addInterceptor(ApiErrorInterceptor())

    client = builder.build()

    val contentType = "application/json".toMediaType()

    // Response fields with no matching property are skipped, and null properties are left out when
    // request bodies are encoded.
    val json = Json {
      ignoreUnknownKeys = true
      explicitNulls = false
    }

    return Retrofit.Builder()
      .baseUrl(baseUrl.toHttpUrl())
      .client(client)
      .addConverterFactory(json.asConverterFactory(contentType))
      .build()
      .create(API::class.java)
  }

  suspend fun <T> safeApiCall(call: suspend () -> Response<T>): APIResponse<T> {
    val response = try {
      call()
    } catch (ex: Throwable) {
      ex.printStackTrace()
      return APIResponse(null, null, 0)
    }

    if (response.isSuccessful) {
      // A successful status with no body still yields a null result, e.g. a 204 gives result null,
      // error null, code 204.
      return APIResponse(response.body() ?: return APIResponse(null, null, response.code()), null, response.code())
    }

    try {
      // A missing error body (the !! throws) or one that does not decode as ResponseError lands in
      // the empty catch and yields only the status code.
      val error = Json.decodeFromString<ResponseError>(response.errorBody()!!.string())

      return APIResponse(null, error, response.code())
    } catch (ex: Exception) {
    }

    return APIResponse(null, null, response.code())
  }
}
