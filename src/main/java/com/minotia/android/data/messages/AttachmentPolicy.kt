package com.minotia.android.data.messages

import java.nio.ByteBuffer

/** Most attachments a single message may carry. */
const val MAX_ATTACHMENTS_PER_MESSAGE = 5

/** Client-enforced cap on the combined size of one message's attachments (48 MiB). */
const val MAX_TOTAL_BYTES_PER_MESSAGE: Long = 48L * 1024L * 1024L

/** Per-kind size ceiling in bytes. */
val MAX_BYTES_BY_KIND: Map<AttachmentKind, Long> = mapOf(
    AttachmentKind.IMAGE to 10L * 1024L * 1024L,
    AttachmentKind.AUDIO to 16L * 1024L * 1024L,
    AttachmentKind.VIDEO to 32L * 1024L * 1024L,
    AttachmentKind.FILE to 20L * 1024L * 1024L,
)

/** Canonical content types the app may attach, mapped to their kind. */
val ALLOWED_CONTENT_TYPES: Map<String, AttachmentKind> = mapOf(
    "image/jpeg" to AttachmentKind.IMAGE,
    "image/png" to AttachmentKind.IMAGE,
    "image/gif" to AttachmentKind.IMAGE,
    "image/webp" to AttachmentKind.IMAGE,
    "audio/ogg" to AttachmentKind.AUDIO,
    "audio/mpeg" to AttachmentKind.AUDIO,
    "audio/wav" to AttachmentKind.AUDIO,
    "audio/amr" to AttachmentKind.AUDIO,
    "audio/mp4" to AttachmentKind.AUDIO,
    "video/mp4" to AttachmentKind.VIDEO,
    "video/webm" to AttachmentKind.VIDEO,
    "video/3gpp" to AttachmentKind.VIDEO,
    "application/pdf" to AttachmentKind.FILE,
    "text/plain" to AttachmentKind.FILE,
    "text/csv" to AttachmentKind.FILE,
)

/** Text-like types the inbound UTF-8 sniff is allowed to accept. */
val TEXT_CONTENT_TYPES: Set<String> = setOf("text/plain", "text/csv")

/** Non-standard content-type names that map onto an [ALLOWED_CONTENT_TYPES] canonical. */
val CONTENT_TYPE_ALIASES: Map<String, String> = mapOf(
    "image/jpg" to "image/jpeg",
    "image/pjpeg" to "image/jpeg",
    "audio/x-wav" to "audio/wav",
    "audio/wave" to "audio/wav",
    "audio/vnd.wave" to "audio/wav",
    "audio/mp3" to "audio/mpeg",
    "audio/x-mpeg" to "audio/mpeg",
    "audio/x-m4a" to "audio/mp4",
    "audio/m4a" to "audio/mp4",
    "video/3gp" to "video/3gpp",
)

/** Drops parameters, trims and lowercases a content type, then resolves known aliases. */
fun normalizeContentType(raw: String?): String {
    // A null input becomes the empty string, which no table maps, so kindForContentType returns
    // null. Example: "Image/JPG; q=1" becomes "image/jpg" and then "image/jpeg".
    val base = raw.orEmpty().substringBefore(';').trim().lowercase()
    // Aliases resolve one step only; a target must itself be canonical.
    return CONTENT_TYPE_ALIASES[base] ?: base
}

/**
 * Canonicalizes a content type and returns its coarse [AttachmentKind], or `null` for content types the app does
 * not support. Aliases of supported types (e.g. `audio/m4a`) resolve to their canonical kind.
 */
fun kindForContentType(raw: String?): AttachmentKind? = ALLOWED_CONTENT_TYPES[normalizeContentType(raw)]

/**
 * Byte prefix length that covers every supported magic-byte content sniff, including the `ftyp` brand and the
 * RIFF payload's FourCC at bytes 8..11.
 */
const val SNIFF_HEADER_BYTES = 12

private const val SNIFF_MINIMUM_BYTES = 4

/** Sniffs content type from the first [SNIFF_HEADER_BYTES] bytes using a narrow magic-number table. */
fun sniffContentType(data: ByteArray): String? {
    // Shorter input matches no signature.
    if (data.size < SNIFF_MINIMUM_BYTES) return null
    // GIF / PDF / OGG / AMR / ID3 are ASCII. WebP/WAVE require their RIFF FourCCs at fixed offsets.
    return when {
        // Order matters: the RIFF checks need bytes 8..11 and the ftyp check needs bytes 4..11.
        // matchesBytesAt returns false for a prefix too short to hold them, so a 6-byte input
        // falls through to null.
        matchesBytesAt(data, 0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        matchesBytesAt(data, 0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
        matchesAscii(data, 0, "GIF87a") || matchesAscii(data, 0, "GIF89a") -> "image/gif"
        matchesAscii(data, 0, "RIFF") && matchesAscii(data, 8, "WEBP") -> "image/webp"
        matchesAscii(data, 0, "RIFF") && matchesAscii(data, 8, "WAVE") -> "audio/wav"
        matchesAscii(data, 0, "%PDF-") -> "application/pdf"
        matchesAscii(data, 0, "OggS") -> "audio/ogg"
        matchesBytesAt(data, 0, 0x1A, 0x45, 0xDF, 0xA3) -> "video/webm"
        matchesAscii(data, 0, "#!AMR") -> "audio/amr"
        matchesAscii(data, 0, "ID3") -> "audio/mpeg"
        // This two-byte check matches far more inputs than the exact signatures above, so it stays
        // after them.
        data.size >= 2 && (data[0].toInt() and 0xFF) == 0xFF && (data[1].toInt() and 0xE0) == 0xE0 -> "audio/mpeg"
        // An ftyp brand other than the 3gp or M4A/M4B ones is reported as video/mp4.
        matchesAscii(data, 4, "ftyp") -> when {
            matchesAscii(data, 8, "3gp") -> "video/3gpp"
            matchesAscii(data, 8, "M4A ") || matchesAscii(data, 8, "M4B ") -> "audio/mp4"
            else -> "video/mp4"
        }
        else -> null
    }
}

private fun matchesBytesAt(bytes: ByteArray, offset: Int, vararg expected: Int): Boolean {
    // The length check prevents indexing past the end of a short prefix.
    if (bytes.size < offset + expected.size) return false
    return expected.withIndex().all { (index, value) ->
        (bytes[offset + index].toInt() and 0xFF) == value
    }
}

private fun matchesAscii(bytes: ByteArray, offset: Int, ascii: String): Boolean =
    matchesBytesAt(bytes, offset, *ascii.map { it.code }.toIntArray())

/** True when [data] contains no NUL byte and decodes as valid UTF-8. */
fun looksLikeUtf8Text(data: ByteArray): Boolean {
    // An empty array passes both checks and counts as text.
    if (data.any { it.toInt() == 0 }) return false
    // A fresh decoder reports malformed or truncated UTF-8 by throwing, which becomes false here.
    return runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)) }.isSuccess
}
