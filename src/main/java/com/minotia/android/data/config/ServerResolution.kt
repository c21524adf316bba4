package com.minotia.android.data.config

/**
 * The decisions [ActiveServer] makes, as pure functions over its state.
 *
 * The storage and the logging stay in [ActiveServer]; these are the part a test
 * needs.
 */
object ServerResolution {

    /**
     * Immutable. The default is the unresolved seed: the default target, with nothing stored.
     */
    data class State(
        val current: ServerTarget = ServerTarget.DEFAULT,
        val resolved: Boolean = false,
        val stored: ServerTarget? = null,
    )

    /** The question the resolver exists to answer. */
    fun disagreesWithStorage(state: State): Boolean =
        state.stored?.let { it.id != state.current.id } ?: false

    /** A storage read: the value read becomes both the current and the stored choice. */
    fun onRead(state: State, fromDisk: ServerTarget): State =
        State(fromDisk, true, fromDisk)

    /** A storage write: the value written becomes both the current and the stored choice. */
    fun onStore(state: State, target: ServerTarget): State =
        State(target, true, target)

    /** What to say when a choice is stored. */
    fun storeMessage(before: State, after: State): String =
        if (before.current == after.current) {
            "server target re-stored unchanged: ${after.current.summary} " +
                "(this process was already using it)"
        } else {
            "server target CHANGED in this process: ${before.current.summary} -> " +
                "${after.current.summary} (other processes keep theirs until they next start)"
        }

    /** One line: what is in force, and a stored choice it is not using, if any. */
    fun summary(state: State): String = buildString {
        // Until a read or store happens, current is only the seed, and the summary says so.
        append(if (state.resolved) state.current.summary else "${state.current.summary} [unresolved default]")
        // Targets are compared by id only. With nothing stored, there is no disagreement.
        if (disagreesWithStorage(state)) {
            // Stored is non-null here, because a disagreement requires a stored value.
            append("  <-- 🔴 the STORED choice is ${state.stored?.label}, which this process is NOT using")
        }
    }
}
