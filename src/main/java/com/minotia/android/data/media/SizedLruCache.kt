package com.minotia.android.data.media

/**
 * A minimal thread-safe least-recently-used cache bounded by an estimated size budget. The
 * caller weighs each value through [sizeOf] (bytes); once the running weight crosses
 * [maxSizeBytes], the least-recently used entries are evicted in access order until it fits
 * again. A single entry heavier than the whole budget is never stored.
 */
internal class SizedLruCache<K : Any, V : Any>(private val maxSizeBytes: Long, private val sizeOf: (V) -> Long) {

    /**
     * Access order, not insertion order: every get moves the key to the tail, so iteration runs
     * from least to most recently used. trim and keysInEvictionOrder rely on that order.
     */
    private val entries = LinkedHashMap<K, V>(0, 0.75f, true)
    private var currentSizeBytes = 0L

    init {
        // A zero or negative budget would reject every value, since each weighs at least 1.
        require(maxSizeBytes > 0) { "the budget must be positive, was $maxSizeBytes" }
    }

    /** The cached value for [key], refreshed as most-recently used, or `null` when absent. */
    @Synchronized
    fun get(key: K): V? = entries[key]

    /**
     * Caches [value] under [key], evicting least-recently used entries as needed. A value
     * heavier than the entire budget is not cached at all (the key is dropped if it had a
     * smaller cached version).
     */
    @Synchronized
    fun put(key: K, value: V): Boolean {
        val weight = weigh(value)
        // Dropping the key here keeps an older, smaller value from being served after the caller
        // tried to replace it.
        if (weight > maxSizeBytes) {
            remove(key)
            return false
        }
        // The replaced value's weight comes off before the new one is added, so re-putting a key
        // is not counted twice. sizeOf must give the same result for a value each time, or the
        // running total drifts.
        entries.put(key, value)?.let { replaced -> currentSizeBytes -= weigh(replaced) }
        currentSizeBytes += weight
        trim()
        return true
    }

    /** Drops [key], returning its previous value when it was cached. */
    @Synchronized
    fun remove(key: K): V? {
        val removed = entries.remove(key)
        if (removed != null) {
            currentSizeBytes -= weigh(removed)
        }
        return removed
    }

    /** Drops every entry. */
    @Synchronized
    fun clear() {
        entries.clear()
        currentSizeBytes = 0L
    }

    /** The estimated size of everything cached, in bytes. */
    @Synchronized
    fun sizeBytes(): Long = currentSizeBytes

    /** Number of cached entries. */
    @Synchronized
    fun count(): Int = entries.size

    /** The keys from least to most recently used — the eviction order. */
    @Synchronized
    fun keysInEvictionOrder(): List<K> = entries.keys.toList()

    /** Evicts least-recently used entries until the budget holds again. */
    private fun trim() {
        val iterator = entries.entries.iterator()
        // Since the new entry weighs no more than the budget and sits at the tail, eviction always
        // stops before reaching it.
        while (currentSizeBytes > maxSizeBytes && iterator.hasNext()) {
            val eldest = iterator.next()
            iterator.remove()
            currentSizeBytes -= weigh(eldest.value)
        }
    }

    // Clamped to at least 1 byte.
    private fun weigh(value: V): Long = sizeOf(value).coerceAtLeast(1L)
}
