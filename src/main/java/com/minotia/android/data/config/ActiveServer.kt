package com.minotia.android.data.config

import android.content.Context
import android.util.Log
import com.minotia.android.service.SessionTrace
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText

/**
 * The point everything that still depends on the target server reads through.
 *
 * **Every property here is read-only.** The only writes are [refreshFrom] and
 * [store]; the decisions they make live in [ServerResolution].
 */
object ActiveServer {

    private const val TAG = "MinotiaServerTarget"
    private const val FILE_NAME = "server-target"

    /**
     * The three fields are swapped together as one immutable State, so a reader never sees a new
     * current paired with an old stored value.
     */
    @Volatile private var state = ServerResolution.State()

    /** The target in force. */
    val current: ServerTarget get() = state.current

    /** Whether a stored choice was ever read or written, or [current] is still the seed. */
    val resolved: Boolean get() = state.resolved

    /** The choice last read from or written to storage, or null if neither happened. */
    val stored: ServerTarget? get() = state.stored

    /** The question the resolver exists to answer. */
    val disagreesWithStorage: Boolean get() = ServerResolution.disagreesWithStorage(state)

    /** One line describing the target in force and any disagreement with storage. */
    val summary: String get() = ServerResolution.summary(state)

    /**
     * Read the stored choice and record it. A missing, unreadable or unknown
     * value falls back to [ServerTarget.DEFAULT]. Returns [current] as it is
     * after the read.
     */
    fun refreshFrom(context: Context): ServerTarget {
        // A missing file gives null without a log line. A read that throws is logged and then
        // handled the same way as a missing file.
        val text = runCatching { val f = file(context); if (f.exists()) f.readText() else null }
            .onFailure { Log.w(TAG, "could not read the stored server target", it) }
            .getOrNull()
        // Null, unreadable and unknown ids all end up as the default target, so this never leaves
        // current unset.
        val from = ServerTarget.parse(text) ?: ServerTarget.DEFAULT
        // Kept so the log line below fires only when the id in force actually changed.
        val before = current
        state = ServerResolution.onRead(state, from)
        if (before.id != current.id || !state.resolved) {
            Log.i(TAG, "server target now ${current.summary}")
        }
        return current
    }

    /**
     * Persist the choice. On success it also becomes [current] for this
     * process, and the outcome is recorded in the session trace.
     */
    fun store(context: Context, target: ServerTarget): Boolean {
        // True only if no step threw. The state below changes only after a successful write.
        val written = runCatching {
            val destination = file(context)
            destination.parentFile?.mkdirs()
            // Write to a temporary file and rename it over the real one; if the
            // rename fails, write the real file directly.
            val tmp = File(destination.parentFile, "$FILE_NAME.tmp")
            tmp.writeText(ServerTarget.serialise(target))
            // A rename can fail without throwing. The fallback writes the real file in place and
            // then removes the leftover temp file.
            if (!tmp.renameTo(destination)) { destination.writeText(ServerTarget.serialise(target)); tmp.delete() }
        }.onFailure { Log.e(TAG, "could not store the server target", it) }.isSuccess

        if (written) {
            // The old state is passed along so the trace can tell a re-store from a change.
            val before = state
            state = ServerResolution.onStore(state, target)
            SessionTrace.record(SessionTrace.Area.SESSION, ServerResolution.storeMessage(before, state))
        }
        return written
    }

    /**
     * Using the application context means any Context passed in gives the same files directory.
     */
    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE_NAME)
}
