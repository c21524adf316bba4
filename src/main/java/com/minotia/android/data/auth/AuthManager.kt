package com.minotia.android.data.auth

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.minotia.android.data.AppConfig
import com.minotia.android.service.SessionEndedReceiver
import com.minotia.android.service.SessionTrace

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

/**
 * Handles the OIDC authorization code flow and device-credential sign-in.
 * Tokens are persisted via [AuthState] serialization in DataStore.
 */
class AuthManager(private val context: Context) {

    private val appAuthConfiguration = AppAuthConfiguration.Builder()
        .setConnectionBuilder(AuthTransport.connectionBuilder)
        .setSkipIssuerHttpsCheck(false)
        .build()

    private val authorizationService = AuthorizationService(context, appAuthConfiguration)

    // Serializes access-token refreshes and sign-outs.
    private val refreshMutex = Mutex()

    /**
     * Bumped by [signOut]. A refresh that started before a sign-out must not
     * be allowed to write a credential back into the store the sign-out just
     * emptied.
     */
    @Volatile
    private var signOutGeneration = 0

    /** Returns an Intent for the browser-based login flow. */
    suspend fun buildLoginIntent(): Intent {
        val serviceConfig = fetchServiceConfiguration()
        val authRequest = AuthorizationRequest.Builder(
            serviceConfig,
            "minotia-android",
            "code",
            Uri.parse("minotia://callback"),
        ).setScopes("openid", "profile")
            .build()
        return authorizationService.getAuthorizationRequestIntent(authRequest)
    }

    /** Exchanges the authorization code returned by the browser flow. */
    suspend fun handleAuthorizationResponse(intent: Intent): TokenInfo {
        val resp = AuthorizationResponse.fromIntent(intent)
        val ex = AuthorizationException.fromIntent(intent)
        // An authorization error in the intent is thrown as-is. A plain IllegalStateException is
        // thrown only when the intent carries neither a response nor an error.
        if (resp == null) throw ex ?: IllegalStateException("No authorization response in intent")
        val tokenReq = resp.createTokenExchangeRequest()
        val tokenResp = performTokenRequest(tokenReq)
        // The authorization response is kept in the state so credentialPath can read the client id
        // from it.
        val state = AuthState(resp, ex)
        state.update(tokenResp, null)
        persist(state)
        return state.toTokenInfo()
    }

    /** Device credential sign-in via Resource Owner Password Credentials grant. */
    suspend fun signInWithDeviceCredentials(
        username: String,
        password: String,
        clientId: String = "minotia-device",
    ): TokenInfo {
        val config = fetchServiceConfiguration()

        // Prefer the declared device scopes; only fall back after an explicit
        // invalid_scope response.
        val declaredScopes = AppConfig.DEVICE_SCOPES
        val tokenResp = try {
            performTokenRequest(
                requestWith(config, clientId, username, password, declaredScopes)
            )
        } catch (ex: AuthorizationException) {
            // Only invalid_scope triggers the fallback scopes. Network failures and other errors
            // propagate, and so does a failure of the fallback request.
            if (ex.error != "invalid_scope") throw ex
            performTokenRequest(
                requestWith(
                    config = config,
                    clientId = clientId,
                    username = username,
                    password = password,
                    scopes = AppConfig.DEVICE_SCOPES_ONLINE_FALLBACK,
                )
            )
        }

        // Built from the configuration alone, this state has no authorization response. Its client
        // id comes from the token response.
        val state = AuthState(config)
        state.update(tokenResp, null)
        persist(state)
        return state.toTokenInfo()
    }

    /**
     * Builds the ROPC token request. `username` / `password` travel as
     * additional parameters.
     */
    private fun requestWith(
        config: AuthorizationServiceConfiguration,
        clientId: String,
        username: String,
        password: String,
        scopes: List<String>,
    ): TokenRequest = TokenRequest.Builder(config, clientId)
        .setGrantType("password")
        .setScopes(scopes)
        .setAdditionalParameters(
            mapOf(
                "username" to username,
                "password" to password,
            )
        )
        .build()

    /** Current stored tokens, if any. */
    suspend fun currentTokenInfo(): TokenInfo? = restore()?.toTokenInfo()

    /**
     * Refreshes the OIDC access token with the refresh_token grant when the
     * stored token is missing, has less than four minutes of life left, or
     * has less life left than [minimumLifeMillis].
     */
    suspend fun refreshAccessToken(minimumLifeMillis: Long = 0L): TokenInfo {
        return refreshMutex.withLock {
            // Captured before any suspension: the result of a refresh that
            // outlives a sign-out must not be written back.
            val generationAtStart = signOutGeneration

            val state = restore()
            if (state == null) {
                // After a sign-out in this process the session's end is already known: flagging
                // it again would sign out once more. A store found empty before any sign-out is.
                if (signOutGeneration == 0) AuthSessionState.sessionEnded()
                CredentialState.signedOut()
                throw SessionEndedException("Not signed in")
            }

            val now = System.currentTimeMillis()
            val path = credentialPath(state)
            val remainingMillis = state.accessTokenExpirationTime?.let { it - now }
            // Refresh when the expiry or access token is missing, less than 240_000 ms (four
            // minutes) is left, or less than the caller's minimum is left. With 300_000 ms left,
            // the default minimum returns the stored token, while a minimum of 600_000 forces a
            // refresh.
            if (remainingMillis == null || state.accessToken.isNullOrEmpty() ||
                remainingMillis < 240_000L || remainingMillis < minimumLifeMillis
            ) {
                // While the backoff gate is closed, no request is sent. The message rounds the
                // wait down to whole seconds, so 90_500 ms shows as "90s".
                if (!RefreshGate.mayAttempt(now)) {
                    RefreshGate.recordDeferral()
                    throw RefreshDeferredException(
                        RefreshGate.nextAttemptAtMillis,
                        RefreshGate.lastVerdict,
                        "deferred by the backoff: the last refresh failed (" +
                            "${RefreshGate.lastVerdict}, ${RefreshGate.consecutiveFailures} in a row); " +
                            "next attempt in ${(RefreshGate.nextAttemptAtMillis - now) / 1000}s",
                    )
                }

                val tokenResp = try {
                    val req = buildRefreshRequest(state)
                    performTokenRequest(req)
                } catch (ex: Exception) {
                    // A missing refresh token or stored configuration makes buildRefreshRequest
                    // throw inside this try. That failure is classified too, with hasRefreshToken
                    // telling the two apart.
                    throw classifyAndRaise(ex, state.refreshToken != null, path, now)
                }
                state.update(tokenResp, null)
                // Passing the generation captured at the start means this write is dropped if a
                // sign-out bumped the counter in the meantime. The caller still gets the token,
                // but nothing is stored.
                persist(state, generationAtStart)
                CredentialState.refreshed(now)
                return@withLock state.toTokenInfo()
            }

            // Coalesce: a concurrent refresh may have already completed while
            // this caller was waiting on the mutex, so the stored token is used.
            refreshesCoalesced++
            state.toTokenInfo()
        }
    }

    /**
     * Records a failed refresh with the backoff gate and the credential state,
     * and returns the exception the caller should throw for its verdict.
     */
    private fun classifyAndRaise(
        cause: Exception,
        hasRefreshToken: Boolean,
        path: CredentialPath,
        now: Long,
    ): Exception {
        val net = cause as? AuthorizationException
        // The network-error flag is true only when both type and code match AppAuth's general
        // NETWORK_ERROR. Non-AppAuth causes give a null error code and false.
        val verdict = refreshVerdict(
            classifyRefreshFailure(
                net?.error,
                net != null &&
                    net.type == AuthorizationException.GeneralErrors.NETWORK_ERROR.type &&
                    net.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code,
                hasRefreshToken,
            ),
            path,
        )
        RefreshGate.recordFailure(verdict, now)
        val tries = RefreshGate.consecutiveFailures
        val spacing = RefreshGate.nextAttemptAtMillis

        // The description comes from the OAuth error code first, then the exception message, then
        // the fixed text.
        val what = net?.error
            ?: cause.message
            ?: "no refresh token"

        return when (verdict) {
            // Retryable: the original failure is passed on unchanged.
            RefreshVerdict.TRANSIENT_RETRY -> {
                CredentialState.failing(
                    now,
                    tries,
                    spacing,
                    "${cause.javaClass.simpleName}: $what",
                )
                cause
            }

            // Refused, but the credential is kept.
            RefreshVerdict.REFUSED_KEEP -> {
                CredentialState.refused(
                    now,
                    tries,
                    spacing,
                    net?.error,
                )
                CredentialRefusedException(
                    "The issuer refused the device credential and it was kept " +
                        "(${path.summary}): $what",
                    cause,
                )
            }

            // The only leg that ends the session.
            RefreshVerdict.SESSION_ENDED -> {
                AuthSessionState.sessionEnded()
                SessionEndedException(
                    "The stored session can no longer be refreshed: $what",
                    cause,
                )
            }
        }
    }

    /**
     * Wipes the stored OIDC session and attempts to revoke the refresh token.
     *
     * The wipe is unconditional and local; revocation is best-effort.
     * [cause] is announced through [SessionEndedReceiver].
     */
    suspend fun signOut(cause: SessionEndCause = SessionEndCause.EXPIRED) {
        refreshMutex.withLock {
            // Bumped first, under the same mutex as refreshes, so any persist carrying an older
            // generation is refused.
            signOutGeneration++
            SessionTrace.record(
                SessionTrace.Area.SESSION,
                "sign-out: ENTERED (cause=$cause, generation=$signOutGeneration)",
            )

            // An unreadable store counts as no session, and revocation is still attempted with a
            // null refresh token.
            val stored = runCatching { restore() }.getOrNull()

            // Any throw during revocation becomes a Failed outcome, so the wipe below always runs.
            val outcome = runCatching {
                val issuerUri = AppConfig.ISSUER_URI
                val clientId = stored?.lastTokenResponse?.request?.clientId
                    ?: "minotia-android"
                val refreshToken = stored?.refreshToken
                revokeRefreshToken(issuerUri, clientId, refreshToken)
            }.getOrElse { RevocationOutcome.Failed("${it.javaClass.simpleName}: ${it.message}") }
            SignOutRevocationAudit.record(outcome)
            // Clearing the backoff keeps the previous session's failures from deferring the next
            // session's first refresh.
            RefreshGate.reset()
            CredentialState.signedOut()

            // Listeners are told before the store and token file are cleared.
            SessionEndedReceiver.announce(
                context,
                when (cause) {
                    SessionEndCause.EXPIRED -> "session_expired"
                    SessionEndCause.SIGNED_OUT -> "signed_out"
                },
            )

            context.authDataStore.edit { it.remove(Keys.AUTH_STATE) }
            // Remove the published token file alongside the wiped store.
            TokenFilePublisher.clear(context)

            // Verify the wipe after both stores are cleared; a failed check
            // counts as still present.
            val datastorePresent = runCatching { restore() != null }.getOrDefault(true)
            val filePublished = runCatching { TokenFilePublisher.isPublished(context) }.getOrDefault(true)
            SessionTrace.record(
                SessionTrace.Area.SESSION,
                "sign-out: WIPED - store=${if (datastorePresent) "STILL PRESENT" else "absent"} " +
                    "file=${if (filePublished) "STILL PRESENT" else "absent"} " +
                    "(generation=$signOutGeneration)",
            )
        }
    }

    /**
     * This turns AppAuth's discovery callback into a suspend call. A null configuration with no
     * exception becomes an IllegalStateException.
     */
    private suspend fun fetchServiceConfiguration(): AuthorizationServiceConfiguration =
        suspendCoroutine { cont ->
            AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse(AppConfig.ISSUER_URI),
                { config, ex ->
                    if (config != null) cont.resume(config)
                    else cont.resumeWithException(ex ?: IllegalStateException("OIDC discovery failed"))
                },
                AuthTransport.connectionBuilder,
            )
        }

    private fun buildRefreshRequest(state: AuthState): TokenRequest {
        val refreshToken = state.refreshToken
            ?: throw IllegalStateException("No refresh token available for refresh request")
        val config = state.authorizationServiceConfiguration
            ?: throw IllegalStateException("No issuer configuration stored for refresh request")
        // The client id falls back from the token response, to the authorization response, to the
        // browser client id. This matches how the session was minted.
        val clientId = state.lastTokenResponse?.request?.clientId
            ?: state.lastAuthorizationResponse?.request?.clientId
            ?: "minotia-android"
        // With no scope parameter, OAuth treats the refresh as asking for the scope already
        // granted.
        return TokenRequest.Builder(config, clientId)
            .setGrantType("refresh_token")
            .setScope(null)
            .setRefreshToken(refreshToken)
            .build()
    }

    /**
     * The AuthorizationException from the callback is rethrown unchanged, so callers can read its
     * error and type.
     */
    private suspend fun performTokenRequest(request: TokenRequest): TokenResponse =
        suspendCoroutine { cont ->
            authorizationService.performTokenRequest(request) { resp, ex ->
                if (resp != null) cont.resume(resp)
                else cont.resumeWithException(ex ?: IllegalStateException("Token request failed"))
            }
        }

    // Writes the DataStore first, then publishes the token file.
    private suspend fun persist(state: AuthState, generation: Int = signOutGeneration) {
        // If the generation has moved, the credential in hand was read before
        // a sign-out ended the session; writing it now could bring that
        // session back, so nothing is stored.
        if (generation != signOutGeneration) {
            SessionTrace.record(
                SessionTrace.Area.SESSION,
                "sign-out: REFUSED a write-back of a credential read before the " +
                "sign-out (generation $generation != $signOutGeneration). The session " +
                "stays signed out; whatever asked for this refresh will be told there " +
                "is no session.",
            )
            return
        }
        // The default generation is the current one, so sign-in paths always store.
        context.authDataStore.edit {
            it[Keys.AUTH_STATE] = state.jsonSerializeString()
        }
        TokenFilePublisher.publish(context, state.toTokenInfo())
        RefreshGate.recordSuccess()
        CredentialState.stored(credentialPath(state))
    }

    private suspend fun restore(): AuthState? {
        // Null means only that nothing is stored. Malformed JSON makes AppAuth's deserializer
        // throw instead.
        val json = context.authDataStore.data.first()[Keys.AUTH_STATE] ?: return null
        return AuthState.jsonDeserialize(json)
    }

    private fun AuthState.toTokenInfo(): TokenInfo =
        TokenInfo(accessToken ?: "", refreshToken, accessTokenExpirationTime)

    /** Which kind of credential this device holds, read from the stored OIDC session. */
    suspend fun credentialPath(): CredentialPath =
        restore()?.let { credentialPath(it) } ?: CredentialPath.NONE

    /**
     * Which kind of credential this session holds, read from the client that
     * minted it and whether a refresh token is present.
     */
    private fun credentialPath(authState: AuthState): CredentialPath {
        val clientId = authState.lastTokenResponse?.request?.clientId
            ?: authState.lastAuthorizationResponse?.request?.clientId
        return credentialPathOf(clientId, authState.refreshToken, AppConfig.DEVICE_CLIENT_ID)
    }

    private object Keys {
        val AUTH_STATE = stringPreferencesKey("auth_state_json")
    }

    companion object {
        /**
         * How many times a caller has been handed a stored token without a
         * network round-trip.
         */
        @Volatile
        var refreshesCoalesced: Int = 0
            /**
             * Only this class increments the counter. Others can read it.
             */
            private set
    }
}

/** Preferences DataStore holding the persisted auth state. */
private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth_state")
