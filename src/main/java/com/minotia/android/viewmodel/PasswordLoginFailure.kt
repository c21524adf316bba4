/*
 * Classifies a login failure as bad credentials, an unreachable server or something else, and maps
 * each case to a display string resource.
 */
package com.minotia.android.viewmodel

import com.minotia.android.R
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText
import java.io.IOException
import net.openid.appauth.AuthorizationException

object PasswordLoginFailure {
    /**
     * True only for a token-endpoint error carrying the OAuth error code invalid_grant.
     */
    fun isBadCredentials(cause: Throwable): Boolean =
        cause is AuthorizationException &&
            cause.type == AuthorizationException.TYPE_OAUTH_TOKEN_ERROR &&
            cause.error == "invalid_grant"

    /**
     * Any IOException counts, as does an AppAuth general error whose code is the library's
     * network-error code.
     */
    fun isUnreachable(cause: Throwable): Boolean =
        cause is IOException || (
            cause is AuthorizationException &&
                cause.type == AuthorizationException.TYPE_GENERAL_ERROR &&
                cause.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code
            )

    /**
     * The bad-credentials check runs first, and anything matching neither test gets the generic
     * unknown-error text.
     */
    fun message(cause: Throwable): UiText = when {
        isBadCredentials(cause) -> uiText(R.string.beta_login_bad_credentials)
        isUnreachable(cause) -> uiText(R.string.beta_login_unreachable)
        else -> uiText(R.string.error_unknown)
    }
}
