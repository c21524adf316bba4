package com.minotia.android.service

/** Why a join was refused. */
enum class SessionFailure {
    /**
     * Carried by SessionCommand.JoinFailed as its reason.
     */
    REGISTRATION_FAILED,

    REGISTRATION_LAPSED,

    FLOOR_UNAVAILABLE,

    NO_IDENTITY,

    FOREGROUND_REFUSED,
}
