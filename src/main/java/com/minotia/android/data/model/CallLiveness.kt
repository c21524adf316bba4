package com.minotia.android.data.model

/**
 * Local liveness policy for an active call: the call is dropped once the socket has
 * been down for at least [SOCKET_DOWN_GRACE_MILLIS].
 */
object CallLiveness {
    const val FIRST_RENEW_MILLIS = 20_000L

    const val SOCKET_DOWN_GRACE_MILLIS = 15_000L

    /**
     * A null call never drops; the bound is inclusive, so exactly 15000 ms down drops.
     */
    fun dropsCallAfterSocketDown(call: DirectCall?, downForMillis: Long): Boolean =
        call != null && downForMillis >= SOCKET_DOWN_GRACE_MILLIS
}
