package com.minotia.android.data.media

private const val MAX_CACHEABLE_DIMENSION = 4096
private const val SHA256_HEX_LENGTH = 64

/** A cached file name that can never contain a path separator or traversal. */
fun isContentDigest(value: String): Boolean =
    value.length == SHA256_HEX_LENGTH && value.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }

/** `null` when the digest is not a strict SHA-256. */
fun mediaCacheFileName(sha256: String, contentType: String): String? {
    // Checked here so no caller can build a file name from a digest that might hold a path
    // separator or "..".
    if (!isContentDigest(sha256)) return null
    // Lowercasing maps "AB12…" and "ab12…" to one cache file.
    return "${sha256.lowercase()}.${mediaFileExtension(contentType)}"
}

/**
 * A separate file per preview size. `null` when [maxDimension] is out of range
 * or the digest is not a strict SHA-256.
 */
fun thumbnailCacheFileName(sha256: String, maxDimension: Int): String? {
    // Limiting the size to 1..4096 caps the preview files per digest and rules out zero or
    // negative suffixes.
    if (maxDimension !in 1..MAX_CACHEABLE_DIMENSION || !isContentDigest(sha256)) return null
    return "${sha256.lowercase()}-$maxDimension.jpg"
}

/**
 * Parameters after `;` are dropped and the type is lowercased before matching,
 * so `video/WebM` still maps to `webm`. Anything not listed gets `bin`.
 */
fun mediaFileExtension(contentType: String): String =
    when (contentType.substringBefore(';').trim().lowercase()) {
        "audio/mpeg" -> "mp3"
        "audio/mp4" -> "m4a"
        "audio/ogg" -> "ogg"
        "audio/wav" -> "wav"
        "audio/amr" -> "amr"
        "video/mp4" -> "mp4"
        "video/webm" -> "webm"
        "video/3gpp" -> "3gp"
        else -> "bin"
    }
