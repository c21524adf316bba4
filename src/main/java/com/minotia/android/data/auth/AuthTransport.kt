package com.minotia.android.data.auth

import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder

/** Connection settings for the app's AppAuth requests. */
internal object AuthTransport {
    /** AppAuth's default connection builder. */
    val connectionBuilder: ConnectionBuilder = DefaultConnectionBuilder.INSTANCE
    /**
     * False, so AppAuth's issuer HTTPS check is not skipped.
     */
    const val SKIP_ISSUER_HTTPS_CHECK: Boolean = false
}
