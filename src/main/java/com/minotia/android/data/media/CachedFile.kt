package com.minotia.android.data.media

/** An on-disk cache entry, enough to decide whether it should go away. */
data class CachedFile(val name: String, val sizeBytes: Long, val lastUsedMillis: Long)
