package com.minotia.android.data.crypto

/** A MIKEY message is malformed or unsupported. */
class MikeyException(message: String) : IllegalArgumentException(message)
