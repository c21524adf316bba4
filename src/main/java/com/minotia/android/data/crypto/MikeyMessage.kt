package com.minotia.android.data.crypto

/** A parsed MIKEY `I_MESSAGE`. */
class MikeyMessage(
    val csbId: Int,
    val timestamp: Long,
    val rand: ByteArray,
    val initiator: String,
    val responder: String,
    val sakkeRBs: ByteArray,
    val sakkeH: ByteArray,
    val signature: ByteArray,
    /** Every byte before the SIGN payload, exactly as received; the signature covers these bytes. */
    val signedBytes: ByteArray,
)
