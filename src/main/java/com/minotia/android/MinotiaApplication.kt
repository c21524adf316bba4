package com.minotia.android

import android.app.Application
import com.minotia.android.data.audio.AdaptiveBitrateModeStore
import com.minotia.android.data.auth.ProcessSessionKeeper
import com.minotia.android.data.config.ActiveServer
import com.minotia.android.diagnostics.CrashReporter
import com.minotia.android.service.AppVisibility
import com.minotia.android.service.CurrentProcess
import com.minotia.android.service.ProcessVintage
import com.minotia.android.service.ProcessVintageAudit
import com.minotia.android.service.SessionTrace

/**
 * App-wide init: labels the trace with this process, records the build vintage, server target
 * and adaptive bitrate mode, and installs crash reporting and visibility tracking.
 */
class MinotiaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Build identity belongs to THIS process: each process runs its own Application class,
        // so ring lines must say which process wrote them.
        SessionTrace.processLabel = CurrentProcess.label(this)
        // Mixed-install check, first line of the process.
        ProcessVintageAudit.recordLocal(ProcessVintage.capture(this))
        // Recorded after processLabel is set, so even this first line names the process that wrote
        // it.
        SessionTrace.record(SessionTrace.Area.SESSION, ProcessVintage.capture(this).verdict)
        // Which backend a fresh process points at.
        ActiveServer.refreshFrom(this)
        // Logged after refreshFrom, so the summary shows the target this process just read.
        SessionTrace.record(SessionTrace.Area.SESSION, "server target at process start: ${ActiveServer.summary}")
        SessionTrace.record(SessionTrace.Area.AUDIO, "adaptive bitrate mode at process start: ${AdaptiveBitrateModeStore.readAttributed(this).line}")
        CrashReporter.install(this)
        // Note app foreground/background in the ring. Installed in every process.
        AppVisibility.install(this)
        // Exit reasons and the session keeper, main process only. The exit read runs off the
        // launch path.
        if (CurrentProcess.isMain(this)) {
            val application = this
            // The read runs on its own thread, so onCreate returns without waiting for it.
            Thread { CrashReporter.recordPreviousExit(application) }.start()
            // Only the main process keeps the session; other processes skip this.
            ProcessSessionKeeper.start(this)
        }
    }
}
