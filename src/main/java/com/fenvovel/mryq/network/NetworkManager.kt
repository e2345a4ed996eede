/*
 * Builds and caches the Retrofit instances for API calls, all sharing one OkHttpClient. Each
 * request first has its scheme, host and port rewritten to the current origin. It then passes the
 * token interceptor, which watches 200 responses whose JSON body reports an auth failure, and then
 * gets the stored bearer token attached; HTTP auth challenges go to the authenticator. Both token
 * paths lock NetworkManager, reuse a token another thread already refreshed, or else refresh
 * through a separate client and force a logout when that fails. The two Retrofit caches are keyed
 * by the current base and origin URLs and are rebuilt when those change or after
 * invalidateRetrofit.
 */
package com.fenvovel.mryq.network

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.fenvovel.mryq.api.login.LoginApiService
import com.fenvovel.mryq.auth.AuthManager
import com.fenvovel.mryq.auth.AuthStorage
import com.fenvovel.mryq.model.RefreshTokenRequest
import com.fenvovel.mryq.model.RefreshTokenResponse
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkManager {

    /**
     * Cached Retrofit plus the base URL it was built with; both are volatile so the unlocked fast
     * path in getRetrofit sees writes made under the lock.
     */
    @Volatile
    private var retrofit: Retrofit? = null

    @Volatile
    private var retrofitBaseUrl: String? = null

    /**
     * Same cache pair as retrofit/retrofitBaseUrl, but for ApiEnvironment.originUrl().
     */
    @Volatile
    private var originRetrofit: Retrofit? = null

    @Volatile
    private var originRetrofitBaseUrl: String? = null

    /**
     * Shared by every converter here and by isAuthFailureResponseBody, so all of them parse
     * numbers the same way.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapterFactory(LenientNumberTypeAdapterFactory())
        .create()

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Level NONE keeps the interceptor in both clients but logs nothing.
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Token 刷新拦截器
     */
    private val tokenInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        // The authenticator has already handled any 401 inside proceed, so this sees the final
        // response; an auth failure can still arrive here as HTTP 200 with an error code in the
        // body.
        val response = chain.proceed(originalRequest)

        if (response.code == 200) {
            val responseBody = response.body
            val source = responseBody?.source()
            // Requesting Long.MAX_VALUE buffers the whole body, and reading a clone of the buffer
            // leaves the original body unread for Retrofit's converter.
            source?.request(Long.MAX_VALUE)
            val buffer = source?.buffer
            val responseBodyString = buffer?.clone()?.readString(Charset.forName("UTF-8"))
            if (responseBodyString?.let(::isAuthFailureResponseBody) == true) {
                // The failed response is closed before any retry because its body is never passed
                // on.
                response.close()
                // Inside this lambda `this` is NetworkManager, the same lock the authenticator and
                // the Retrofit caches use.
                return@Interceptor synchronized(this) {
                    val currentToken = AuthStorage.getToken()
                    // A stored token that differs from the one this request carried means another
                    // thread already refreshed, so the request is just retried with it.
                    val oldToken = response.request.header("Authorization")?.replace("Bearer ", "")
                    if (currentToken != null && currentToken != oldToken) {
                        return@synchronized chain.proceed(
                            originalRequest.newBuilder()
                                .header("Authorization", "Bearer $currentToken")
                                .build()
                        )
                    }

                    val newToken = refreshTokenSynchronously()
                    if (newToken != null) {
                        Log.d("TokenInterceptor", "Refresh success, retrying original request")
                        chain.proceed(
                            originalRequest.newBuilder()
                                .header("Authorization", "Bearer $newToken")
                                .build()
                        )
                    } else {
                        Log.e("TokenInterceptor", "Refresh failed, logging out")
                        handleLogout()
                        // The IOException fails the call, and the safeApiCall wrappers return it
                        // as NetworkResult.Error.
                        throw IOException("Token expired and refresh failed")
                    }
                }
            }
        }

        // Non-200 responses and 200s without an auth-failure body pass through untouched.
        response
    }

    /**
     * Token Authenticator
     */
    private val tokenAuthenticator = object : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            // responseCount is 1 for the first 401, so one retry is allowed; a 401 on that retry
            // gives 2 and stops the loop.
            if (responseCount(response) >= 2) {
                return null
            }

            // Locks NetworkManager, the same lock tokenInterceptor uses, so refreshes never overlap.
            return synchronized(NetworkManager) {
                val currentToken = AuthStorage.getToken()
                val oldToken = response.request.header("Authorization")?.replace("Bearer ", "")
                // Another thread may have refreshed while this one waited for the lock.
                if (currentToken != null && currentToken != oldToken) {
                    return@synchronized response.request.newBuilder()
                        .header("Authorization", "Bearer $currentToken")
                        .build()
                }

                val newToken = refreshTokenSynchronously()
                if (newToken != null) {
                    response.request.newBuilder()
                        .header("Authorization", "Bearer $newToken")
                        .build()
                } else {
                    // Returning null makes OkHttp hand the 401 back to the caller.
                    handleLogout()
                    null
                }
            }
        }

        // Walks priorResponse links; for example, original 401 → retried 401 gives 2.
        private fun responseCount(response: Response): Int {
            var count = 1
            var current = response.priorResponse
            while (current != null) {
                count++
                current = current.priorResponse
            }
            return count
        }
    }

    private val baseUrlInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        val targetBaseUrl = ApiEnvironment.currentOrigin().trimEnd('/')
        // An origin that fails to parse leaves the request unchanged instead of failing it.
        val targetHttpUrl = targetBaseUrl.toHttpUrlOrNull()
            ?: return@Interceptor chain.proceed(originalRequest)

        // Only scheme, host and port are replaced, so path, query and fragment from the Retrofit
        // base URL survive.
        val rewrittenUrl = originalRequest.url.newBuilder()
            .scheme(targetHttpUrl.scheme)
            .host(targetHttpUrl.host)
            .port(targetHttpUrl.port)
            .build()

        // An unchanged URL keeps the original request object rather than building a copy.
        val updatedRequest = if (rewrittenUrl == originalRequest.url) {
            originalRequest
        } else {
            originalRequest.newBuilder().url(rewrittenUrl).build()
        }

        chain.proceed(updatedRequest)
    }

    /**
     * Interceptor order matters: URL rewrite runs first, token inspection wraps the header-adding
     * step, and logging sees the fully prepared request.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(baseUrlInterceptor)
        .addInterceptor(tokenInterceptor)
        .addInterceptor { chain ->
            val originalRequest = chain.request()
            val builder = originalRequest.newBuilder()
            // Read on every request, so a token saved by a refresh applies to the next call and to
            // retries passing back through here.
            val token = AuthStorage.getToken()

            if (!token.isNullOrEmpty()) {
                builder.addHeader("Authorization", "Bearer $token")
            }

            chain.proceed(builder.build())
        }
        .authenticator(tokenAuthenticator)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    private fun refreshTokenSynchronously(): String? {
        val refreshToken = AuthStorage.getRefreshToken() ?: return null
        return try {
            // A separate client without the token interceptors or authenticator, so the refresh
            // request is never rewritten, token-tagged or retried by them.
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor) // 添加 logging
                .build()

            val tempRetrofit = Retrofit.Builder()
                .baseUrl(ApiEnvironment.baseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            val loginService = tempRetrofit.create(LoginApiService::class.java)

            // Blocking execute runs on the caller's thread while it holds the NetworkManager lock,
            // so other threads needing a refresh wait for this one.
            val response = loginService.refreshToken(RefreshTokenRequest(refreshToken)).execute()

            if (response.isSuccessful) {
                val body = response.body() as ApiResponse<RefreshTokenResponse>?
                if (body != null && body.code == 200 && body.data != null) {
                    val newToken = body.data.token
                    val newRefreshToken = body.data.refresh_token
                    // Success needs HTTP 2xx, body code 200, non-null data and a non-empty token;
                    // only then are both tokens stored.
                    if (!newToken.isNullOrEmpty()) {
                        AuthStorage.saveToken(newToken)
                        AuthStorage.saveRefreshToken(newRefreshToken)
                        return newToken
                    }
                } else {
                    Log.e("TokenInterceptor", "Refresh token API returned error: ${body?.message}")
                }
            } else {
                Log.e("TokenInterceptor", "Refresh token API call failed: ${response.code()}")
            }
            // Every failed branch ends in null, which callers treat as refresh failure and log
            // out.
            null
        } catch (e: Exception) {
            // Any exception, including timeouts, counts as refresh failure.
            e.printStackTrace()
            null
        }
    }

    private fun handleLogout() {
        AuthManager.forceLogout()
    }

    private fun isAuthFailureResponseBody(bodyString: String): Boolean {
        return runCatching {
            val body = gson.fromJson(bodyString, JsonObject::class.java)
            // A missing or non-primitive code means no auth failure; a non-numeric primitive makes
            // asInt throw and lands in the fallback.
            val code = body.get("code")?.takeIf { it.isJsonPrimitive }?.asInt ?: return@runCatching false
            val message = body.get("message")?.takeIf { it.isJsonPrimitive }?.asString
            shouldForceLogoutForApi(code, message)
        }.getOrElse {
            // Non-JSON bodies or parse errors fall back to a text check on the raw body.
            isAuthErrorMessage(bodyString)
        }
    }

    /**
     * Double-checked caching: the unlocked read returns quickly when the cached instance matches
     * the current base URL, and the locked re-check keeps two threads from each building one.
     */
    private fun getRetrofit(): Retrofit {
        val targetBaseUrl = ApiEnvironment.baseUrl()
        val currentRetrofit = retrofit
        if (currentRetrofit != null && retrofitBaseUrl == targetBaseUrl) {
            return currentRetrofit
        }

        return synchronized(this) {
            val synchronizedRetrofit = retrofit
            if (synchronizedRetrofit == null || retrofitBaseUrl != targetBaseUrl) {
                Retrofit.Builder()
                    .baseUrl(targetBaseUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .also {
                        retrofit = it
                        retrofitBaseUrl = targetBaseUrl
                    }
            } else {
                synchronizedRetrofit
            }
        }
    }

    /**
     * Clears both caches so the next create or createOrigin rebuilds against the current
     * environment URLs.
     */
    fun invalidateRetrofit() {
        synchronized(this) {
            retrofit = null
            retrofitBaseUrl = null
            originRetrofit = null
            originRetrofitBaseUrl = null
        }
    }

    private fun getOriginRetrofit(): Retrofit {
        val targetOriginUrl = ApiEnvironment.originUrl()
        val currentRetrofit = originRetrofit
        if (currentRetrofit != null && originRetrofitBaseUrl == targetOriginUrl) {
            return currentRetrofit
        }

        return synchronized(this) {
            val synchronizedRetrofit = originRetrofit
            if (synchronizedRetrofit == null || originRetrofitBaseUrl != targetOriginUrl) {
                Retrofit.Builder()
                    .baseUrl(targetOriginUrl)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
                    .also {
                        originRetrofit = it
                        originRetrofitBaseUrl = targetOriginUrl
                    }
            } else {
                synchronizedRetrofit
            }
        }
    }

    /**
     * Each call makes a new service proxy from the Retrofit matching the base URL at that moment.
     */
    fun <T> create(service: Class<T>): T {
        return getRetrofit().create(service)
    }

    fun <T> createOrigin(service: Class<T>): T {
        return getOriginRetrofit().create(service)
    }

    fun getOkHttpClient(): OkHttpClient {
        return okHttpClient
    }

    fun baseUrl(): String = ApiEnvironment.baseUrl()
}
