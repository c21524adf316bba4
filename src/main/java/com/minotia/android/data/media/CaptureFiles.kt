package com.minotia.android.data.media

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Temporary files in the cache directory that camera apps can write into, published to them
 * as content URIs through FileProvider.
 */
object CaptureFiles {

    private const val DIRECTORY = "message-captures"

    /**
     * This has to equal the authority the FileProvider is declared with, or getUriForFile throws.
     */
    fun authority(context: Context): String = "${context.packageName}.captures"

    /** Named after the creation time, with the given prefix and extension. */
    fun create(context: Context, prefix: String, extension: String): File {
        val directory = File(context.cacheDir, DIRECTORY).apply { mkdirs() }
        // Two calls with the same prefix and extension in one millisecond return the same file.
        return File(directory, "$prefix-${System.currentTimeMillis()}.$extension")
    }

    fun uriFor(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, authority(context), file)

    fun discard(file: File?) {
        // A null file or a failed delete is ignored.
        runCatching { file?.delete() }
    }
}
