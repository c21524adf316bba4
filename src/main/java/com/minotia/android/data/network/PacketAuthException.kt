package com.minotia.android.data.network

/** A packet failed authentication. */
class PacketAuthException(message: String) : IllegalArgumentException(message)
