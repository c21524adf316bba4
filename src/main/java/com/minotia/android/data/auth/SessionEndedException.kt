package com.minotia.android.data.auth

/**
 * The sign-in session has ended, as opposed to an ordinary, transient refresh failure.
 */
class SessionEndedException(message: String, cause: Throwable? = null) : Exception(message, cause)
