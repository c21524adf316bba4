package com.minotia.android.data.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.minotia.android.data.model.Attachment
import com.minotia.android.data.repository.MessagesRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Decoded thumbnails, keyed by the content hash of the attachment.
 *
 * Thumbnails are kept in memory and on disk, so a grid cell that enters the viewport again
 * does not fetch its image from the server once more.
 */
object AttachmentThumbnails {

    private const val DIRECTORY = "attachment-thumbs"

    private const val THUMBNAIL_JPEG_QUALITY = 85

    private const val MAX_BYTES = 8L * 1024 * 1024

    /**
     * Entries are weighed by bitmapBytes of their dimensions, up to 8 MiB in all.
     */
    private val memory = SizedLruCache<String, Bitmap>(MAX_BYTES) {
        bitmapBytes(it.width, it.height)
    }

    private val locks = HashMap<String, Mutex>()

    /** Already on screen once, so it can be put up with no spinner at all. */
    fun cached(attachment: Attachment): Bitmap? = keyFor(attachment)?.let(memory::get)

    suspend fun thumbnail(
        context: Context,
        repository: MessagesRepository,
        attachment: Attachment,
    ): AttachmentImage {
        // With no key nothing is cached, and each call fetches from the server.
        val key = keyFor(attachment) ?: return loadAttachmentImage(repository, attachment.id, THUMBNAIL_MAX_DIMENSION)
        memory.get(key)?.let { return AttachmentImage.Loaded(it) }

        // Another caller may have filled the cache while this one waited for the lock, so memory
        // is checked again and the image is fetched only once per key.
        return lockFor(key).withLock {
            memory.get(key)?.let { return@withLock AttachmentImage.Loaded(it) }

            readFromDisk(context, key)?.let { decoded ->
                memory.put(key, decoded)
                return@withLock AttachmentImage.Loaded(decoded)
            }

            // Only a loaded image is cached, so a failed fetch is tried again on the next call.
            when (val loaded = loadAttachmentImage(repository, attachment.id, THUMBNAIL_MAX_DIMENSION)) {
                is AttachmentImage.Loaded -> {
                    memory.put(key, loaded.bitmap)
                    writeToDisk(context, key, loaded.bitmap)
                    loaded
                }
                else -> loaded
            }
        }
    }

    suspend fun fullSize(
        repository: MessagesRepository,
        attachment: Attachment,
    ): AttachmentImage = loadAttachmentImage(repository, attachment.id, 1600)

    fun evictMemory() {
        memory.clear()
    }

    /** Disk access runs on the IO dispatcher. */
    private suspend fun readFromDisk(context: Context, key: String): Bitmap? =
        withContext(Dispatchers.IO) {
            val file = File(directory(context), key)
            if (!file.isFile) return@withContext null
            // A file that does not decode is treated as absent, so it is fetched and rewritten.
            runCatching {
                // Touching the file on a read makes disk eviction go by last use rather than by
                // last write.
                BitmapFactory.decodeFile(file.path)
                    ?.also { file.setLastModified(System.currentTimeMillis()) }
            }.getOrNull()
        }

    private suspend fun writeToDisk(context: Context, key: String, bitmap: Bitmap) {
        withContext(Dispatchers.IO) {
            runCatching {
                val dir = directory(context)
                val target = File(dir, key)
                // The image is written to a side file and then renamed, so a reader never decodes
                // a half-written thumbnail.
                val partial = File(dir, "$key.part")
                partial.outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_JPEG_QUALITY, it)
                }
                partial.renameTo(target)
                // The file just written normally has the newest time, and the newest file is never
                // evicted.
                trimDisk(dir)
            }
            // A cache write that fails costs the next viewing a download, and nothing else.
        }
    }

    internal fun trimDisk(directory: File) {
        val files = directory.listFiles()?.filter(File::isFile).orEmpty()
        val cached = files.map { CachedFile(it.name, it.length(), it.lastModified()) }
        // Disk budget of 32 MiB.
        val dropped = filesToEvict(cached, 32L * 1024 * 1024).toHashSet()
        files
            .filter { it.name in dropped }
            .forEach(File::delete)
    }

    internal fun directory(context: Context): File =
        File(context.cacheDir, DIRECTORY).apply { mkdirs() }

    /** Null when the attachment has no known content, so there is nothing to key a cache on. */
    private fun keyFor(attachment: Attachment): String? =
        thumbnailCacheFileName(attachment.sha256, THUMBNAIL_MAX_DIMENSION)

    /**
     * The map is a plain HashMap, so access to it is synchronized; each key gets one Mutex, and
     * different keys never wait on each other.
     */
    @Synchronized
    private fun lockFor(key: String): Mutex = locks.getOrPut(key) { Mutex() }
}
