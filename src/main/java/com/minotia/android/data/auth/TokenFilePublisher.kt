package com.minotia.android.data.auth

import android.app.Application
import android.content.Context
import com.minotia.android.service.CurrentProcess
import java.io.File

/**
 * Writes the access token to the plain [StoredToken] file in `filesDir`.
 *
 * **Publishes only from the app's main process** ([CurrentProcess.isMain]), so
 * there is at most one writer.
 */
object TokenFilePublisher {

    /**
     * Volatile so publishedSequence read on another thread sees the latest write.
     */
    @Volatile
    private var lastPublishedSequence: Long = 0L

    /** The sequence number of the last token published from this process. */
    val publishedSequence: Long get() = lastPublishedSequence

    /**
     * Publishes [token] to the token file.
     *
     * No-ops when this is not the app's main process or when [token] carries no
     * `accessToken`. A null expiry is written as `0`.
     *
     * @return true when the token was written.
     */
    fun publish(context: Context, token: TokenInfo?): Boolean {
        // A context whose applicationContext is not an Application publishes nothing.
        val app = context.applicationContext as? Application ?: return false
        return publishTo(app.filesDir, token, CurrentProcess.isMain(app))
    }

    /** File-and-process seam for [publish]. */
    fun publishTo(filesDir: File, token: TokenInfo?, isMainProcess: Boolean): Boolean {
        if (!isMainProcess) return false
        val accessToken = token?.accessToken.orEmpty()
        if (accessToken.isEmpty()) return false
        // A null record means nothing was written, so the sequence stays unchanged.
        val record = StoredToken.write(
            filesDir,
            accessToken,
            token?.accessTokenExpirationMillis ?: 0L,
            true,
        ) ?: return false
        lastPublishedSequence = record.sequence
        return true
    }

    /** True when a token file is present. */
    fun isPublished(context: Context): Boolean {
        val app = context.applicationContext as? Application ?: return false
        return StoredToken.fileIn(app.filesDir).exists()
    }

    /** Removes the token file. No-op outside the app's main process. */
    fun clear(context: Context) {
        val app = context.applicationContext as? Application ?: return
        if (!CurrentProcess.isMain(app)) return
        StoredToken.clear(app.filesDir)
        // Resets to the initial value, so publishedSequence reads as if nothing was published.
        lastPublishedSequence = 0L
    }
}
