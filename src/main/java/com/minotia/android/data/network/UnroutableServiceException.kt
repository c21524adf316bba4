/*
 * Defines an IOException subtype that carries only a message.
 */
package com.minotia.android.data.network

import java.io.IOException

/**
 * Existing catch blocks for IOException also catch this exception.
 */
class UnroutableServiceException(
    message: String,
) : IOException(message)
