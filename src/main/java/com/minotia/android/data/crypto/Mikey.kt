package com.minotia.android.data.crypto

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

/**
 * Parses a MIKEY-SAKKE `I_MESSAGE` and verifies its ECCSI signature.
 *
 * Only a single crypto session and the timestamp, RAND, identity, SAKKE and signature payloads
 * are supported. The signature covers every byte before the `SIGN` payload
 * ([MikeyMessage.signedBytes]).
 */
object Mikey {

    const val VERSION = 1
    const val DATA_TYPE_SAKKE_INIT = 26

    private const val PAYLOAD_LAST = 0
    private const val PAYLOAD_SIGN = 4
    private const val PAYLOAD_T = 5
    private const val PAYLOAD_RAND = 11
    private const val PAYLOAD_IDR = 14
    private const val PAYLOAD_SAKKE = 26

    private const val SIGN_TYPE_ECCSI = 2
    private const val ID_TYPE_URI = 2
    private const val ID_ROLE_INITIATOR = 1
    private const val ID_ROLE_RESPONDER = 2

    /** MIKEY timestamp type "NTP-UTC": a 64-bit NTP time. */
    private const val TS_TYPE_NTP_UTC = 0

    /** Expected RAND length in bytes. */
    const val RAND_BYTES = 16

    private fun ByteBuffer.u8() = get().toInt() and 0xFF

    private fun ByteBuffer.u16() = short.toInt() and 0xFFFF

    /** Reads [count] bytes, raising [MikeyException] rather than underflowing on a short message. */
    private fun ByteBuffer.take(count: Int): ByteArray {
        if (count < 0 || count > remaining()) throw MikeyException("message truncated")
        return ByteArray(count).also { get(it) }
    }

    /** Parses [data] into a [MikeyMessage], rejecting anything this receiver flow does not support. */
    fun parse(data: ByteArray): MikeyMessage {
      // The fixed-width reads (u8, u16, int, long) underflow on short input, and the catch at the
      // end turns that into a MikeyException. take() throws MikeyException directly.
      try {
        val buf = ByteBuffer.wrap(data)
        val version = buf.u8()
        if (version != VERSION) throw MikeyException("unsupported MIKEY version $version")
        val dataType = buf.u8()
        if (dataType != DATA_TYPE_SAKKE_INIT) throw MikeyException("not a SAKKE I_MESSAGE (data type $dataType)")
        val firstPayload = buf.u8()
        buf.u8() // skipped
        val csbId = buf.int
        val nCs = buf.u8()
        if (nCs != 1) throw MikeyException("exactly one crypto session is supported")
        buf.u8() // skipped

        var timestamp: Long? = null
        var randValue: ByteArray? = null
        var initiator: String? = null
        var responder: String? = null
        var rbs: ByteArray? = null
        var sh: ByteArray? = null
        var signedBytes: ByteArray? = null
        var sign: ByteArray? = null

        var payload = firstPayload
        // Every payload starts with the type of the payload that follows it, so each branch reads
        // that octet first. A zero ends the chain.
        while (payload != PAYLOAD_LAST) {
            when (payload) {
                PAYLOAD_T -> {
                    payload = buf.u8()
                    if (buf.u8() != TS_TYPE_NTP_UTC) {
                        throw MikeyException("unsupported timestamp type")
                    }
                    // The 64-bit NTP value is stored in a signed Long, so times with the top bit
                    // set come out negative.
                    timestamp = buf.long
                }
                PAYLOAD_RAND -> {
                    payload = buf.u8()
                    // The RAND length is a single octet, so at most 255 bytes are read.
                    randValue = buf.take(buf.u8())
                }
                PAYLOAD_IDR -> {
                    payload = buf.u8()
                    val role = buf.u8()
                    val idType = buf.u8()
                    if (idType != ID_TYPE_URI) throw MikeyException("unsupported identity type")
                    val id = String(buf.take(buf.u16()), Charsets.UTF_8)
                    // A repeated payload of the same kind overwrites the earlier one, so the last
                    // occurrence wins.
                    when (role) {
                        ID_ROLE_INITIATOR -> initiator = id
                        ID_ROLE_RESPONDER -> responder = id
                        else -> throw MikeyException("unknown identity role $role")
                    }
                }
                PAYLOAD_SAKKE -> {
                    payload = buf.u8()
                    // These two octets are read and discarded.
                    buf.u8()
                    buf.u8()
                    rbs = buf.take(buf.u16())
                    sh = buf.take(buf.u16())
                }
                PAYLOAD_SIGN -> {
                    // Everything up to the SIGN payload header is what the signature covers.
                    signedBytes = data.copyOfRange(0, buf.position())
                    payload = buf.u8()
                    val signType = buf.u8()
                    if (signType != SIGN_TYPE_ECCSI) throw MikeyException("unsupported signature type")
                    sign = buf.take(buf.u16())
                    if (payload != PAYLOAD_LAST) throw MikeyException("signature payload must be last")
                }
                else -> throw MikeyException("unknown payload type $payload")
            }
        }

        // All absent payloads are collected so that a single exception names every one of them.
        val missing = buildList {
            if (timestamp == null) add("timestamp")
            if (randValue == null) add("RAND")
            if (initiator == null) add("initiator")
            if (responder == null) add("responder")
            if (rbs == null || sh == null) add("SAKKE")
            if (sign == null) add("signature")
        }
        if (missing.isNotEmpty()) {
            throw MikeyException("message is missing: ${missing.joinToString(", ")}")
        }

        // signedBytes is assigned in the same branch as sign, so the check that sign is present
        // also guarantees signedBytes is non-null.
        return MikeyMessage(
            csbId = csbId,
            timestamp = timestamp!!,
            rand = randValue!!,
            initiator = initiator!!,
            responder = responder!!,
            sakkeRBs = rbs!!,
            sakkeH = sh!!,
            signature = sign!!,
            signedBytes = signedBytes!!,
        )
      } catch (e: BufferUnderflowException) {
        // Any out-of-range read is reported as a truncated message.
        throw MikeyException("message truncated")
      }
    }

    /** Verifies the ECCSI signature over [MikeyMessage.signedBytes] with the shared KPAK. */
    fun verify(message: MikeyMessage, kmsIdentity: ByteArray, kpak: EcPoint): Boolean =
        EccsiVerify.verify(message.signedBytes, message.signature, kmsIdentity, kpak)

}
