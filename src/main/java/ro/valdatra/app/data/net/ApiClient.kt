/*
 * Builds the Retrofit service for the backend API. create first normalizes the base URL, then
 * builds an OkHttp client whose auth interceptor runs before the logging one, so logged requests
 * already carry the token headers that logging redacts. Responses are parsed as JSON by Moshi
 * using Kotlin reflection.
 */
package ro.valdatra.app.data.net

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import ro.valdatra.app.BuildConfig

object ApiClient {

    fun interface TokenProvider {
        fun getToken(): String?
    }

    fun create(baseUrlRaw: String, tokenProvider: TokenProvider?): ApiService {
        val baseUrl = normalizeBaseUrl(baseUrlRaw)

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        val logging = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC
            redactHeader("Authorization")
            redactHeader("X-Api-Token")
        }

        // The token is fetched on every request, so a new token takes effect without rebuilding
        // the client. When a token is present, header() overwrites any Authorization value the
        // caller passed. A null or blank token leaves the request unchanged.
        val auth = Interceptor { chain ->
            val tok = tokenProvider?.getToken()?.trim().orEmpty()
            val req = if (tok.isNotEmpty()) {
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $tok")
                    .header("X-Api-Token", tok)
                    .build()
            } else {
                chain.request()
            }
            chain.proceed(req)
        }

        val ok = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .addInterceptor(auth)
            .addInterceptor(logging)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .client(ok)
            .build()

        return retrofit.create(ApiService::class.java)
    }

    fun normalizeBaseUrl(input: String): String {
        val raw = input.trim()
        if (raw.isEmpty()) return ""
        val withScheme = when {
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            else -> "https://$raw"
        }
        return if (withScheme.endsWith("/")) withScheme else "$withScheme/"
    }
}
