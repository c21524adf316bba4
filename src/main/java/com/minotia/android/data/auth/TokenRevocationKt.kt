@file:JvmName("TokenRevocationKt")

package com.minotia.android.data.auth

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Connect and read timeout for the revocation call. */
private const val TIMEOUT_MILLIS = 3_000

/**
 * Best-effort OAuth 2.0 Token Revocation (RFC 7009) of the refresh token.
 *
 * `POST {issuer}/protocol/openid-connect/revoke` with `token`, `token_type_hint` and
 * `client_id`. I/O errors are reported as [RevocationOutcome.Failed] rather than thrown;
 * any response other than 200 is also [RevocationOutcome.Failed].
 */
suspend fun revokeRefreshToken(
    issuerUri: String,
    clientId: String,
    refreshToken: String?,
): RevocationOutcome = withContext(Dispatchers.IO) {
    // No request is made without a refresh token, and this is not reported as Failed.
    if (refreshToken.isNullOrEmpty()) return@withContext RevocationOutcome.NothingToRevoke
    val endpoint = "$issuerUri/protocol/openid-connect/revoke"
    // Token and client id are percent-encoded so a '&' or '=' inside them cannot split the form
    // fields.
    val form = "token=" + URLEncoder.encode(refreshToken, "UTF-8") +
        "&token_type_hint=refresh_token" +
        "&client_id=" + URLEncoder.encode(clientId, "UTF-8")
    var connection: HttpURLConnection? = null
    try {
        connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MILLIS
            readTimeout = TIMEOUT_MILLIS
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
        // Reading the status sends the request and waits for the reply or the 3 s read timeout.
        // Failures surface as IOException below.
        val status = connection.responseCode
        if (status == HttpURLConnection.HTTP_OK) RevocationOutcome.Revoked
        else RevocationOutcome.Failed("HTTP $status from the revocation endpoint")
    } catch (e: IOException) {
        RevocationOutcome.Failed("${e.javaClass.simpleName}: ${e.message ?: "(no message)"}")
    } finally {
        // Stays null if opening the connection threw.
        connection?.disconnect()
    }
}
