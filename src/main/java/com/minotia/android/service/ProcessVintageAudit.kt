package com.minotia.android.service

/**
 * The single place the two processes' ages are pulled together.
 *
 * The UI side is recorded locally; the audio side is recorded from a service snapshot.
 * [anyProcessIsStale] is the verdict, and it errs toward false: a process that could not be
 * measured is never reported as stale.
 */
object ProcessVintageAudit {

    /** The audio process, as reported by a service snapshot. */
    @Volatile
    var audio: ProcessVintage? = null
        /**
         * Written only by recordFromSnapshot and reset, so a non-null value always has both times
         * positive.
         */
        private set

    /** This (UI) process. */
    @Volatile
    var local: ProcessVintage? = null
        private set

    /**
     * Whether a session snapshot has been seen AT ALL since the last reset, measured or not.
     */
    @Volatile
    var sessionSeen: Boolean = false
        private set

    /** Whether the audio process has reported a measured vintage. */
    val audioReported: Boolean get() = audio != null

    /** Records this process's own vintage. Safe to call more than once. */
    fun recordLocal(vintage: ProcessVintage) {
        local = vintage
    }

    /** Records the audio process's vintage from a service snapshot. */
    fun recordFromSnapshot(
        pid: Int,
        startedAt: Long,
        packageUpdatedAt: Long,
        versionName: String,
    ) {
        // A snapshot IS a bound session, whether or not it was able to measure itself.
        sessionSeen = true
        // Either time at 0 means unmeasured. In that case audio keeps whatever it held before,
        // possibly null. sessionSeen is already true, so report() can tell a silent session from
        // none.
        if (startedAt <= 0 || packageUpdatedAt <= 0) return
        audio = ProcessVintage("audio", pid, startedAt, packageUpdatedAt, versionName)
    }

    /** Clears both sides. */
    fun reset() {
        local = null
        audio = null
        sessionSeen = false
    }

    /**
     * The verdict: is EITHER process running code older than the binary that is now on disk?
     *
     * False when neither has been measured - absence of a reading is not evidence of a stale
     * build.
     */
    val anyProcessIsStale: Boolean
        get() = (local?.predatesInstalledApk == true) || (audio?.predatesInstalledApk == true)

    /**
     * The audit as text, one verdict per process, followed by advice when either is stale.
     */
    fun report(): String = buildString {
        // Reads the volatile field once, so the null check and smart cast hold even if reset runs
        // concurrently.
        val local = local
        if (local == null) {
            appendLine("  this process did not record a version")
        } else {
            appendLine("  ${local.verdict}")
            appendLine("    ${local.detail}")
        }
        val audio = audio
        if (audio != null) {
            appendLine("  ${audio.verdict}")
            appendLine("    ${audio.detail}")
        } else if (sessionSeen) {
            // A session answered but carried no version.
            appendLine("  a session is bound but reported NO version — its build could not be measured, " +
                "so nothing is known about whether it predates the installed APK")
        } else {
            appendLine("  the audio process has not been heard from in this app run, so nothing is known " +
                "about its version — join a group and save this again to find out")
        }
        // Only a measured process that predates the install triggers this advice. The
        // unmeasured-session line above does not.
        if (anyProcessIsStale) {
            appendLine()
            appendLine("  Both halves must be running the installed APK. Force-stop the")
            appendLine("  app and open it again, then re-read this section.")
        }
    }
}
