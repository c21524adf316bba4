package com.minotia.android.data.crypto

/**
 * Per-SSRC SRTP contexts, bounded to [capacity] and evicted least recently used first.
 */
class SrtpContextCache(
    private val masterKey: ByteArray,
    private val masterSalt: ByteArray,
    private val capacity: Int = 16,
) {
    /**
     * Access order (true) makes every get refresh recency. The eldest entry is dropped as soon as
     * size passes capacity.
     */
    private val contexts = object : LinkedHashMap<Long, SrtpContext>(16, 0.75f, true) {
        // Eviction discards that SSRC's ROC and replay window. Its next packet starts a fresh
        // context at roc 0.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, SrtpContext>?) = size > capacity
    }

    val size: Int get() = contexts.size

    /** The SRTP context for [ssrc], created on first use. */
    fun get(ssrc: Long): SrtpContext =
        contexts.getOrPut(ssrc) { SrtpContext(ssrc, masterKey, masterSalt) }
}
