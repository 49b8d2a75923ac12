/*
 * Holds the Retrofit client of ApiService, whose callbacks run on the main thread. Its base URL comes from the remote config's apiBaseUrl
 * (the dev address when the dev flag is on and the config names none); changeEndPoint drops the
 * client so the next instance() call builds one for the current config. Every request carries the
 * stored token, and a failed response's body is handed to the registered ErrorHandler on the main
 * thread. Also holds the Gson exclusion that leaves app-only fields out of bodies sent to the
 * server.
 */
package com.solroro.canvas.Utils.Networking

import android.os.Handler
import android.os.Looper
import com.solroro.canvas.Utils.AppConfig
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object API {

	/**
	 * Marks a model field that is kept locally but never sent to the server.
	 */
	@Target(AnnotationTarget.FIELD)
	@Retention(AnnotationRetention.RUNTIME)
	annotation class SkipSerializationForServer

	class ExclusionSkipSerializationForeServerStrategy : ExclusionStrategy {
		override fun shouldSkipField(f: FieldAttributes): Boolean = f.getAnnotation(SkipSerializationForServer::class.java) != null
		override fun shouldSkipClass(clazz: Class<*>): Boolean = false
	}

	private var service: ApiService? = null
	private var errorHandler: ErrorHandler? = null

	@Synchronized
	fun instance(): ApiService {
		return service ?: build().also { service = it }
	}

	@Synchronized
	fun changeEndPoint() {
		service = null
	}

	fun setErrorHandler(handler: ErrorHandler?) {
		errorHandler = handler
	}

	private fun baseUrl(): String {
		val configured = try { AppConfig.mConfig?.get("apiBaseUrl")?.asString ?: "" } catch (e: Exception) { "" }
		return if (configured == "" && AppConfig.isDev()) AppConfig.DEFAULT_DEV_API_ADDRESS else AppConfig.getApiBaseUrl()
	}

	private fun build(): ApiService {
		val client = OkHttpClient.Builder()
			.addInterceptor { chain ->
				val token = AppConfig.token
				val request = if (token != "") chain.request().newBuilder().header("authorization", token).build() else chain.request()
				val response = chain.proceed(request)
				if (!response.isSuccessful) {
					val body = response.peekBody(Long.MAX_VALUE).string()
					errorHandler?.let { handler -> Handler(Looper.getMainLooper()).post { handler.handleError(body) } }
				}
				response
			}
			.build()
		return Retrofit.Builder()
			.baseUrl(baseUrl())
			.client(client)
			// callbacks on the main thread, as Retrofit's Android platform gives them (also off Android)
			.callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
			.addConverterFactory(GsonConverterFactory.create())
			.build()
			.create(ApiService::class.java)
	}
}
