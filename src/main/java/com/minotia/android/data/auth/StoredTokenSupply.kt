package com.minotia.android.data.auth

/**
 * Adapts the app's [AuthManager] into a [TokenSupply].
 *
 * [current] reads the current token through [AuthManager.currentTokenInfo], and
 * [refresh] renews it through [AuthManager.refreshAccessToken].
 *
 * @param onRenewed called with each [TokenInfo] that [current] or [refresh] hands out.
 */
class StoredTokenSupply(
    private val authManager: AuthManager,
    private val onRenewed: (TokenInfo) -> Unit = {},
) : TokenSupply {

    // The callback runs only for a non-null token, so an absent token never reaches onRenewed.
    override suspend fun current(): TokenInfo? {
        val info = authManager.currentTokenInfo()
        if (info != null) onRenewed(info)
        return info
    }

    override suspend fun refresh(minimumLifeMillis: Long): TokenInfo {
        val info = authManager.refreshAccessToken()
        // Every refresh reports to onRenewed, even when the token is unchanged.
        onRenewed(info)
        return info
    }
}
