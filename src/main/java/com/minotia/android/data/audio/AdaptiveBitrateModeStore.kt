package com.minotia.android.data.audio

import android.content.Context
import java.io.File

/**
 * Device-global persistence for [AdaptiveBitrateMode]. Writes go to a temp file that is then
 * renamed over the target, and are verified by reading back; every read re-validates against
 * the enum name list.
 *
 * Out of the box the mode is [AdaptiveBitrateMode.DEFAULT].
 *
 * ONE token per DEVICE, not per peer.
 */
object AdaptiveBitrateModeStore {

    /** Stored under the app's internal files dir. One file, one enum-name string. */
    const val FILE_NAME: String = "adaptive-bitrate-mode"
    /**
     * Fixed name, so a temp file left by an interrupted write is simply overwritten by the next
     * one.
     */
    private const val TEMP_NAME: String = "adaptive-bitrate-mode.tmp"

    /**
     * Read the persisted mode. Never throws; fails CLOSED to [AdaptiveBitrateMode.DEFAULT] on a
     * missing, unreadable, empty or unrecognised file — so a future enum name written by a newer
     * build reads as "the default" instead of a crash.
     */
    fun read(context: Context): AdaptiveBitrateMode = readAttributed(context).mode

    /**
     * Same fail-closed read, but ATTRIBUTED: [ModeRead.source] says why the mode is what it is,
     * so a fail-closed default can be told apart from a deliberately stored mode.
     */
    fun readAttributed(context: Context): ModeRead = readFrom(filesDir(context))

    /** Seam-testable form of [read]: a missing directory / file is `NEVER_SET → DEFAULT`. */
    fun readFrom(filesDir: File): ModeRead {
        val file = File(filesDir, FILE_NAME)
        // If the existence check throws, the file is treated as absent and reported as NEVER_SET,
        // not UNREADABLE.
        val present = runCatching { file.exists() }.getOrDefault(false)
        if (!present) return ModeRead(AdaptiveBitrateMode.DEFAULT, ModeSource.NEVER_SET)
        val text = runCatching { file.readText() }.getOrNull()
            ?: return ModeRead(AdaptiveBitrateMode.DEFAULT, ModeSource.UNREADABLE)
        // An empty or whitespace-only file trims to "" and matches no name, so it is reported as
        // UNRECOGNISED.
        val resolved = AdaptiveBitrateMode.entries.firstOrNull { it.name == text.trim().uppercase() }
            ?: return ModeRead(AdaptiveBitrateMode.DEFAULT, ModeSource.UNRECOGNISED)
        return ModeRead(resolved, ModeSource.STORED)
    }

    /**
     * Persist [mode]. Returns whether the new value is now verifiably on disk.
     */
    fun write(context: Context, mode: AdaptiveBitrateMode): Boolean = writeTo(filesDir(context), mode)

    /** Seam-testable form of [write]. */
    fun writeTo(filesDir: File, mode: AdaptiveBitrateMode): Boolean = runCatching {
        // The mkdirs result is ignored. If the directory is missing, the write below throws and
        // the whole call returns false.
        filesDir.mkdirs()
        val target = File(filesDir, FILE_NAME)
        val temp = File(filesDir, TEMP_NAME)
        temp.writeText(mode.name)
        // renameTo reports failure by returning false, not by throwing. The fallback then writes
        // the target in place, which is not atomic.
        if (!temp.renameTo(target)) {
            target.writeText(mode.name)
            temp.delete()
        }
        // Success means the file reads back as STORED with the same mode.
        readFrom(filesDir) == ModeRead(mode, ModeSource.STORED)
    }.getOrDefault(false)

    private fun filesDir(context: Context): File = context.applicationContext.filesDir
}
