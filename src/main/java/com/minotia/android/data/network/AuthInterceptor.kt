package com.minotia.android.data.network

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that attaches the bearer token to outgoing requests.
 *
 * The header is only added when a non-empty token is available. Every response
 * is recorded in [AuthHeaderAudit], with the start of the body on a failure status.
 */
class AuthInterceptor(
    private val tokenSource: RestTokenSource
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // intercept is not a suspend function, so this blocks the calling OkHttp thread until the
        // token source returns.
        val token = runBlocking { tokenSource.tokenForRequest() }
        AuthHeaderAudit.recordAttached(token)
        val request = if (!token.isNullOrEmpty()) {
            chain.request().newBuilder()
                .addHeader(
                    "Authorization",
                    "Bearer $token"
                )
                .build()
        } else {
            chain.request()
        }

        val response = chain.proceed(request)
        // Keep the body of every failure status for the audit.
        val body = if (response.code >= 400) {
            // peekBody copies at most 512 bytes without consuming the body, so the caller still
            // reads it in full; a read error gives null.
            runCatching { response.peekBody(512).string() }.getOrNull()
        } else {
            null
        }
        AuthHeaderAudit.recordResponse(request.url.encodedPath, response.code, body)
        return response
    }
}
