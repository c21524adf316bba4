package com.minotia.android.data.network

/**
 * A packet received from the wire: the ids, the counter, plus the pieces the tag check needs in
 * raw form (`signedRegion`, `tag`), so verification never re-encodes anything.
 *
 * Never log the `signedRegion` — it contains the RTP payload.
 */
class RelayEnvelope(
    val groupId: String,
    val userId: String,
    val counter: Long,
    val rtpBytes: ByteArray,
    val tag: ByteArray,
    val signedRegion: ByteArray,
)
