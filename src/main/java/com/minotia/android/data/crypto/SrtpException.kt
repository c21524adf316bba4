package com.minotia.android.data.crypto

/** Anything wrong with an SRTP operation. */
class SrtpException(message: String) : IllegalArgumentException(message)
