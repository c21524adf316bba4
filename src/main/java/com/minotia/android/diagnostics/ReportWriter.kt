package com.minotia.android.diagnostics

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes diagnostic files twice: a copy under `filesDir`, which the app always controls, and a
 * published one in `Downloads/MINOTIA` (through `MediaStore.Downloads` on API 29 and later), which is
 * where a person looks.
 */
object ReportWriter {

    /** Folder under Downloads that published files go to. */
    const val PUBLIC_DIR_NAME = "MINOTIA"

    /**
     * Tag shared by every log line this writer emits.
     */
    private const val TAG = "MinotiaDiagnostics"

    /** Returned when neither write succeeded. */
    const val NOWHERE = "(nowhere — every write failed)"

    /**
     * Writes [fileName] and returns the single path to show the user: the public one when it was
     * written, otherwise the private one.
     */
    fun write(context: Context, fileName: String, text: String, internalDirName: String): String {
        // The private copy is a backstop, not the destination: worth having, never worth failing
        // over. The external one is the one anyone can actually open.
        val private = try {
            // mkdirs returns false when the folder already exists; a genuinely missing folder
            // surfaces as a write exception caught below.
            val dir = File(context.filesDir, internalDirName).apply { mkdirs() }
            File(dir, fileName).apply { writeText(text) }.absolutePath
        } catch (t: Throwable) {
            Log.e(TAG, "could not write the private copy", t)
            null
        }

        // Attempted even when the private copy failed; the two writes are independent.
        val public = try {
            writePublicly(context, fileName, text)
        } catch (t: Throwable) {
            Log.e(TAG, "could not write to Downloads", t)
            null
        }
        // Preference: the published path, then the private one, then NOWHERE. The result is never
        // null.
        val path = public ?: private ?: NOWHERE
        Log.e(TAG, "report written to $path")
        return path
    }

    /** Bytes form of [write]. */
    fun writeBytes(
            context: Context,
            fileName: String,
            bytes: ByteArray,
            mimeType: String,
            internalDirName: String,
    ): String {
        // The private copy is a backstop, as for text.
        val private = try {
            // A second save with the same name overwrites the earlier private file, since file
            // stamps only resolve to the second.
            val dir = File(context.filesDir, internalDirName).apply { mkdirs() }
            File(dir, fileName).apply { writeBytes(bytes) }.absolutePath
        } catch (t: Throwable) {
            Log.e(TAG, "could not write the private copy of $fileName", t)
            null
        }

        val public = try {
            writeBytesPublicly(context, fileName, bytes, mimeType)
        } catch (t: Throwable) {
            Log.e(TAG, "could not write $fileName to Downloads", t)
            null
        }
        val path = public ?: private ?: NOWHERE
        Log.i(TAG, "$fileName written to $path")
        return path
    }

    /** Bytes form of [writePublicly]. */
    private fun writeBytesPublicly(
            context: Context,
            fileName: String,
            bytes: ByteArray,
            mimeType: String,
    ): String? {
        // MediaStore.Downloads and RELATIVE_PATH exist only from API 29, and this is what places
        // the file in the shared Downloads/MINOTIA folder.
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType)
                put(
                        MediaStore.Downloads.RELATIVE_PATH,
                        "${Environment.DIRECTORY_DOWNLOADS}/$PUBLIC_DIR_NAME",
                )
            }
            val resolver = context.contentResolver
            // A null insert means nothing was published, so the caller falls back to the private
            // path.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return null
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
            // This is a display path for the user, not a filesystem path that File can open.
            return "Downloads/$PUBLIC_DIR_NAME/$fileName"
        }
        // This is the app-specific external Downloads folder, not the shared one. It is null when
        // external storage is unavailable, which again falls back to the private copy.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        dir.mkdirs()
        val file = File(dir, fileName)
        file.writeBytes(bytes)
        return file.absolutePath
    }

    /** Text form: see [write]. */
    private fun writePublicly(context: Context, fileName: String, text: String): String? {
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(
                        MediaStore.Downloads.RELATIVE_PATH,
                        "${Environment.DIRECTORY_DOWNLOADS}/$PUBLIC_DIR_NAME",
                )
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return null
            // Kotlin encodes the text as UTF-8, the same as writeText on older APIs.
            resolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
            return "Downloads/$PUBLIC_DIR_NAME/$fileName"
        }
        // Before API 29, fall back to the app's own external Downloads directory.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
        dir.mkdirs()
        val file = File(dir, fileName)
        file.writeText(text)
        return file.absolutePath
    }

    /** Timestamp for display inside a report. */
    fun displayTimestamp(date: Date = Date()): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(date)

    /** Timestamp safe for use in file names. */
    fun fileTimestamp(date: Date = Date()): String =
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(date)
}
