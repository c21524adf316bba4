@file:JvmName("PttHoldKt")

package com.minotia.android.data.model

/** Whether a press from this state is allowed to ask for the floor. */
fun PttButtonState.acceptsPress(): Boolean = when (this) {
    // Our own user id is not known yet.
    is PttButtonState.Unknown -> false
    // Someone else is talking.
    is PttButtonState.Blocked -> false
    is PttButtonState.Speaking,
    is PttButtonState.Queued,
    is PttButtonState.Idle -> true
}
