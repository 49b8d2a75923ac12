/*
 * Watches each response and logs the user out when a method not marked @LoginAPI gets a 401; the
 * response is still returned unchanged.
 */
package com.solroro.studio.services.api

import com.solroro.studio.services.auth.AuthenticationSvc
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Invocation
import java.io.IOException

class ApiErrorInterceptor : Interceptor, KoinComponent {
    private val authenticationSvc: AuthenticationSvc by inject()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        try {
            val response = chain.proceed(request)
            // Retrofit tags each request with the interface method that made it, which is how the
            // annotation is found.
            val invocation = request.tag(Invocation::class.java)
            val method = invocation?.method()
            val loginAnnotation = method?.getAnnotation(LoginAPI::class.java)

            // An unauthorized response outside of login calls ends the session
            if (response.code == 401 && loginAnnotation == null) {
                runBlocking {
                    authenticationSvc.logOut()
                }
            }

            return response
        } catch (error: Exception) {
            // Any failure, including one from logOut, is rethrown as IOException, which
            // safeApiCall reports as code 0.
            throw IOException(error)
        }
    }
}
