package com.minotia.android.data.network

import com.minotia.android.data.auth.TokenSupply
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds one [Retrofit] facade per mission-critical service. Most share a single [OkHttpClient]
 * wired with [TargetRoutingInterceptor] (rewrites the sentinel host to the real endpoint) and
 * [AuthInterceptor] (attaches the bearer token).
 */
class ApiClientFactory(tokens: TokenSupply) {

    private val tokenSource = RestTokenSource(tokens)

    /**
     * Application interceptors run in the order added, so the logger sees the request after
     * routing and the token have been applied.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(TargetRoutingInterceptor())
        .addInterceptor(AuthInterceptor(tokenSource))
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        // Answers an authentication challenge by refreshing the token (see TokenRefreshAuthenticator).
        .authenticator(TokenRefreshAuthenticator(tokenSource))
        .build()

    // Device Registration calls go out without a bearer token.
    private val unauthenticatedClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(TargetRoutingInterceptor())
        .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
        .build()

    /**
     * Each Retrofit is built on first access, so services that are never used never create one.
     */
    val floorControl: Retrofit by lazy { retrofitFor(FLOOR_CONTROL) }

    val groupManagement: Retrofit by lazy { retrofitFor(GROUP_MANAGEMENT) }

    val location: Retrofit by lazy { retrofitFor(LOCATION) }

    val mediaDistribution: Retrofit by lazy { retrofitFor(MEDIA_DISTRIBUTION) }

    val mcData: Retrofit by lazy { retrofitFor(MC_DATA) }

    val mediaVideo: Retrofit by lazy { retrofitFor(MEDIA_VIDEO) }

    // Key Management calls use the general client with a bounded 10-second call timeout.
    private val kmsClient: OkHttpClient by lazy {
        // newBuilder keeps okHttpClient's interceptors and authenticator, and reuses its
        // connection pool; only the call timeout differs.
        okHttpClient.newBuilder().callTimeout(10, TimeUnit.SECONDS).build()
    }

    val kms: Retrofit by lazy { retrofitFor(KMS, kmsClient) }

    /**
     * This client has neither AuthInterceptor nor an authenticator, so a 401 here is not answered
     * with a token refresh.
     */
    val deviceRegistry: Retrofit by lazy { retrofitFor(DEVICE_REGISTRY, unauthenticatedClient) }

    /**
     * The base URL is a per-service sentinel, so any client passed here must carry
     * TargetRoutingInterceptor to reach the real endpoint.
     */
    private fun retrofitFor(
        service: String,
        client: OkHttpClient = okHttpClient,
    ): Retrofit =
        Retrofit.Builder()
            .baseUrl(TargetRoutingInterceptor.sentinelBaseUrl(service))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    companion object {
        const val FLOOR_CONTROL = "floor-control"
        const val GROUP_MANAGEMENT = "group-management"
        const val LOCATION = "location"
        const val MEDIA_DISTRIBUTION = "media-distribution"
        const val MC_DATA = "mc-data"
        const val DEVICE_REGISTRY = "device-registry"
        const val KMS = "kms"
        const val MEDIA_VIDEO = "media-video"

        val SERVICES: List<String> =
            listOf(FLOOR_CONTROL, GROUP_MANAGEMENT, LOCATION, MEDIA_DISTRIBUTION, MC_DATA, DEVICE_REGISTRY, KMS, MEDIA_VIDEO)
    }
}
