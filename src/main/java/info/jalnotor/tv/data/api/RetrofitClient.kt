package info.jalnotor.tv.data.api

import android.os.Build
import info.jalnotor.tv.security.ApiKeyManager
import info.jalnotor.tv.security.EncryptionInterceptor
import info.jalnotor.tv.utils.Constants
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    /** The API base URL; the system property jalnotor.api.url points the app at another server. */
    private val baseUrl = System.getProperty("jalnotor.api.url") ?: Constants.BASE_URL

    // Each request is signed (endpoint path and nonce) before its body is encrypted.
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            val token = ApiKeyManager.generateRequestToken(request.url.encodedPath)
            chain.proceed(
                request.newBuilder()
                    .header("User-Agent", getUserAgent())
                    .header("X-Signature", token.signature)
                    .header("X-Timestamp", token.timestamp.toString())
                    .header("X-Nonce", token.nonce)
                    .build()
            )
        }
        .addInterceptor(EncryptionInterceptor())
        .build()

    val apiService: TvApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(TvApiService::class.java)

    fun getUserAgent(): String = "JalnotorTV (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
}
