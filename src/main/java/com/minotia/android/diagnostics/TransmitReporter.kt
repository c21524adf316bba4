package com.minotia.android.diagnostics

import android.content.Context
import android.os.Build
import com.minotia.android.data.audio.TransmitDiagnostics
import com.minotia.android.data.audio.formatTransmitReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The auto-saved "transmit failure" report.
 *
 * Reports go to app-internal storage, in the [INTERNAL_DIR_NAME] directory, one file per failure
 * (timestamped name).
 */
object TransmitReporter {
    const val INTERNAL_DIR_NAME = "audio-diagnostics"

    /** Writes a fresh report; returns where it landed. Runs off the main thread. */
    suspend fun save(context: Context, diagnostics: TransmitDiagnostics): String = withContext(Dispatchers.IO) {
        // The display timestamp goes into the report text, while the file name gets its own
        // timestamp from fileTimestamp().
        val report = formatTransmitReport(ReportWriter.displayTimestamp(), diagnostics, deviceLine())
        // The application context is passed because this write runs on the IO dispatcher and may
        // finish after the calling screen is gone.
        ReportWriter.write(context.applicationContext, fileName(), report, INTERNAL_DIR_NAME)
    }

    internal fun fileName(): String = "minotia-audio-${ReportWriter.fileTimestamp()}.txt"

    internal fun deviceLine(): String {
        // Build fields are platform types and can be null, for example under local unit tests, so
        // each falls back to "?".
        val maker = Build.MANUFACTURER ?: "?"
        val model = Build.MODEL ?: "?"
        val release = Build.VERSION.RELEASE ?: "?"
        return "$maker $model — Android $release (API ${Build.VERSION.SDK_INT})"
    }
}
