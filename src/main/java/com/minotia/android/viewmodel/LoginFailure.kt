package com.minotia.android.viewmodel

import com.minotia.android.R
import com.minotia.android.text.UiText
import com.minotia.android.text.uiText

import java.io.IOException

object LoginFailure {

    /**
     * Whether the failure is a transport-level problem, i.e. any [IOException]
     * (for example [java.net.ConnectException], [java.net.UnknownHostException] or
     * [java.net.SocketTimeoutException]).
     */
    fun isUnreachable(cause: Throwable): Boolean = cause is IOException

    /**
     * The message for a login [cause]. The unreachable case names the [serverLabel];
     * otherwise the [cause]'s own message is passed through, and a missing or blank
     * message falls back to the resource-backed unknown error.
     */
    fun message(cause: Throwable, serverLabel: String): UiText =
        if (isUnreachable(cause)) {
            // Checked first, so any IOException gets this message even when it carries its own
            // text.
            uiText(R.string.login_server_unreachable, serverLabel)
        } else {
            // A message such as "  " counts as missing and falls back to the unknown error.
            cause.message?.takeIf { it.isNotBlank() }
                ?.let { UiText.Raw(it) }
                ?: uiText(R.string.error_unknown)
        }
}
