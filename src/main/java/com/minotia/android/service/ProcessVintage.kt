package com.minotia.android.service

import android.app.Application
import android.content.Context
import android.os.Process
import android.os.SystemClock

/**
 * The age of one running process AGAINST the installed binary.
 */
data class ProcessVintage(
    val processLabel: String,
    val pid: Int,
    /** When this process started, epoch millis. 0 when unmeasured. */
    val startedAtEpochMillis: Long,
    /** When the installed package was last updated, epoch millis. 0 when unmeasured. */
    val packageUpdatedAtEpochMillis: Long,
    val versionName: String,
) {
    /**
     * The one question this exists to answer: is this process running code that predates the
     * binary now on disk?
     *
     * True when [packageUpdatedAtEpochMillis] is newer than [startedAtEpochMillis].
     * A process that started AFTER the install is running the installed build.
     *
     * `false` also covers "unknown" (start time of 0) - absence of a reading must never be
     * reported as a stale process.
     */
    val predatesInstalledApk: Boolean
        get() = startedAtEpochMillis in 1 until packageUpdatedAtEpochMillis

    /** How far the process predates the binary. */
    val behindByMillis: Long
        get() = packageUpdatedAtEpochMillis - startedAtEpochMillis

    /** One sentence about this process's age. */
    val verdict: String
        get() = if (predatesInstalledApk)
            "🔴 the '$processLabel' process (pid $pid) was started BEFORE the installed APK — it is running " +
                "code from a previous version, ${behindByMillis / 1000}s older than the package"
        else
            "the '$processLabel' process (pid $pid) started after the installed APK, so it is running " +
                "the installed version ($versionName)"

    /** The raw material, for anyone disputing the verdict. */
    val detail: String
        get() = "started=$startedAtEpochMillis packageUpdated=$packageUpdatedAtEpochMillis"

    companion object {
        /**
         * Also stands in when the context has no Application to resolve a label from.
         */
        const val UNKNOWN_LABEL = "unknown"

        /**
         * Reads the facts this process can observe about itself plus the package manager's
         * record of the installed binary. A failed lookup degrades to zero / "?" fields rather
         * than throwing.
         */
        fun capture(context: Context): ProcessVintage {
            // The process name is resolved through CurrentProcess; without an Application it is unknown.
            val processLabel = (context.applicationContext as? Application)
                ?.let(CurrentProcess::label)
                ?: UNKNOWN_LABEL
            // A failed lookup leaves lastUpdateTime at 0. The range 1 until 0 is then empty, so
            // predatesInstalledApk stays false.
            val packageInfo = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }.getOrNull()
            // For example, a start at 1000 and an update at 5000 give predatesInstalledApk true,
            // behindByMillis 4000 and a verdict of 4s.
            return ProcessVintage(
                processLabel = processLabel,
                pid = Process.myPid(),
                startedAtEpochMillis = startedAtEpochMillis(),
                packageUpdatedAtEpochMillis = packageInfo?.lastUpdateTime ?: 0L,
                versionName = packageInfo?.versionName ?: "?",
            )
        }

        /**
         * Converts the process start on the elapsed-realtime clock into epoch millis; 0 on failure.
         */
        private fun startedAtEpochMillis(): Long = runCatching {
            // Milliseconds since this process started. For example, elapsed 500000 minus a start
            // of 200000 gives 300000.
            val sinceBoot = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
            // Wall clock minus that span gives the start as epoch millis. A wall-clock change
            // after the process starts shifts this value.
            System.currentTimeMillis() - sinceBoot
        }.getOrDefault(0L)

        /** A process that reported no vintage at all. */
        fun unknown(label: String = UNKNOWN_LABEL) =
            ProcessVintage(label, 0, 0L, 0L, "?")

        /** True when this vintage was actually measured rather than reported as all-zero "unknown". */
        fun ProcessVintage.wasMeasured(): Boolean =
            startedAtEpochMillis > 0 && packageUpdatedAtEpochMillis > 0
    }
}
