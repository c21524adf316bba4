package com.minotia.android.data.auth

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * On-disk handoff of the access token.
 *
 * Format, version 1 — a magic line, then three lines, never ending in a newline:
 *
 * ```
 * 1
 * <sequence>
 * <expiresAtMillis, or 0 for "unknown">
 * <access token, verbatim — the only line allowed to contain newlines>
 * ```
 *
 * The token is the final line, so the reader takes everything after the expiry line verbatim —
 * no escaping.
 *
 * Write goes through a temp file, a sync and a rename. The sequence is advanced from what is
 * currently on disk rather than from an in-memory counter, so it keeps increasing across
 * process deaths.
 *
 * Read degrades to "no token": a missing, truncated, or unreadable file is the empty state,
 * never an error for the caller.
 */
data class StoredToken(
    val accessToken: String,
    /** 0 when the expiry is unknown. */
    val expiresAtMillis: Long,
    /** Monotonic per writer; see the class header. */
    val sequence: Long,
) {
    /** Whether the token expires within [skewMillis] of [nowMillis]; never for an unknown expiry. */
    fun needsRenewal(nowMillis: Long, skewMillis: Long = RENEWAL_SKEW_MILLIS): Boolean =
        expiresAtMillis > 0 && nowMillis + skewMillis >= expiresAtMillis

    /** The in-memory view everything in the process already speaks. */
    fun toTokenInfo(): TokenInfo =
        TokenInfo(accessToken, null, expiresAtMillis.takeIf { it > 0 })

    companion object {
        /** The file name under the app's private files dir. */
        const val FILE_NAME = "session-token.v1"

        /** The temp file a write goes through before the rename. */
        private const val TEMP_NAME = "session-token.v1.tmp"
        // The magic first line. Decode rejects any other value, so changing it makes every
        // existing file read as "no token".
        private const val FORMAT_VERSION = "1"

        /** Treat a token as due for renewal this long before it expires. */
        const val RENEWAL_SKEW_MILLIS = 30_000L

        // Example: sequence 7, unknown expiry, token "abc" becomes "1\n7\n0\nabc". Nothing follows
        // the token, so its bytes are kept exactly.
        fun encode(token: StoredToken): String =
            buildString {
                append(FORMAT_VERSION).append('\n')
                append(token.sequence).append('\n')
                append(token.expiresAtMillis).append('\n')
                append(token.accessToken)
            }

        /** Null means "not a token file this version understands" — which a reader treats
         *  exactly like no file at all. */
        fun decode(raw: String): StoredToken? {
            val lines = raw.split('\n')
            // "1\n7\n0" splits into three parts and is rejected as truncated.
            if (lines.size < 4 || lines[0] != FORMAT_VERSION) return null
            val sequence = lines[1].toLongOrNull() ?: return null
            val expiresAt = lines[2].toLongOrNull() ?: return null
            // Re-join: the token is the only line allowed to contain newlines.
            val token = lines.subList(3, lines.size).joinToString("\n")
            // "1\n7\n0\n" splits into four parts with an empty last one; that is caught here.
            if (token.isEmpty()) return null
            return StoredToken(accessToken = token, expiresAtMillis = expiresAt, sequence = sequence)
        }

        fun fileIn(filesDir: File): File = File(filesDir, FILE_NAME)

        /** The degrade-to-empty read — a missing or unreadable file is the empty state, never an error. */
        fun read(filesDir: File): StoredToken? =
            runCatching {
                val file = fileIn(filesDir)
                // A directory at this path, a read error or an undecodable file all become null.
                if (!file.isFile) null else decode(file.readText())
            }.getOrNull()

        /**
         * Null means the write did not land, or the token was empty.
         *
         * The steps run in this order: WRITE the temp file, SYNC it, then RENAME it over the
         * real one, so a reader sees the old file or the new one, never a half-written one.
         */
        fun write(filesDir: File, accessToken: String, expiresAtMillis: Long, isOwningProcess: Boolean): StoredToken? {
            // Throws IllegalArgumentException outside the runCatching below, so this reaches the
            // caller instead of becoming null.
            require(isOwningProcess) { "only the process that owns the token store may write the token file" }

            // Returns before touching the disk, so the sequence is not advanced.
            if (accessToken.isEmpty()) return null
            val stored = StoredToken(
                accessToken = accessToken,
                expiresAtMillis = expiresAtMillis,
                // One above the file's current content, not a counter this process started.
                sequence = (read(filesDir)?.sequence ?: 0L) + 1L,
            )
            return runCatching {
                val temp = File(filesDir, TEMP_NAME)
                // Opening truncates any temp file left by an earlier failed write.
                FileOutputStream(temp).use { out ->
                    out.write(encode(stored).toByteArray(Charsets.UTF_8))
                    out.flush()
                    // A failed sync is ignored; the rename still goes ahead.
                    runCatching { out.fd.sync() }
                }
                val from = temp.toPath()
                val to = fileIn(filesDir).toPath()
                try {
                    Files.move(from, to, StandardCopyOption.ATOMIC_MOVE)
                } catch (_: AtomicMoveNotSupportedException) {
                    // Fall back to a plain replace where an atomic move isn't supported.
                    Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
                }
                // Reached only after the rename. Any earlier failure returns null and leaves the
                // previous file in place.
                stored
            }.getOrNull()
        }

        /** Deletes the token file; errors are ignored, same as [read]. */
        fun clear(filesDir: File) {
            // A missing file is not an error; delete's result is ignored.
            runCatching { fileIn(filesDir).delete() }
        }
    }
}
