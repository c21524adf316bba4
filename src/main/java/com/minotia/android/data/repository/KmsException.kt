/*
 * Plain Exception subclass taking a message and an optional wrapped cause.
 */
package com.minotia.android.data.repository

class KmsException(message: String, cause: Throwable? = null) : Exception(message, cause)
