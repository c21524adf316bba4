package com.minotia.android.service

import android.content.Context
import com.minotia.android.diagnostics.ReportWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * An in-memory record of session behaviour, for reading after the fact and
 * exporting as a file.
 */
object SessionTrace {
    /**
     * A bounded ring: past this many lines the oldest are dropped, and the
     * number dropped is reported in the export header.
     */
    private const val MAX_LINES = 4_000

    // Written from any thread; readers take a snapshot.
    private val lines = ConcurrentLinkedQueue<String>()
    /**
     * Lines evicted since the last clear, reported in the export header.
     */
    @Volatile private var dropped: Long = 0

    /** The owning process's role, prefixed to each line when set. */
    @Volatile var processLabel: String = ""

    enum class Area { SESSION, SOCKET, REGISTRATION, ALERT, POWER, AUDIO }

    fun record(
        area: Area,
        message: String,
    ) {
        val proc = if (processLabel.isEmpty()) "" else "[$processLabel] "
        val line =
            "${timestamp()}  $proc${area.name.padEnd(12)} $message"
        lines.add(line)
        // A loop rather than one poll, so the queue gets back to MAX_LINES even after several
        // writers added at once.
        while (lines.size > MAX_LINES) {
            lines.poll()
            synchronized(this) { dropped++ }
        }
    }

    /** A copy of the current lines, not the live buffer. */
    fun snapshot(): List<String> = lines.toList()

    fun clear() {
        lines.clear()
        dropped = 0
    }

    /** Writes the trace with a header to a file through [ReportWriter]. */
    fun export(context: Context): String {
        val header =
            buildString {
                appendLine("MINOTIA Android — session trace")
                // Each process has its own buffer, so the header says which one this is.
                appendLine("process: ${processLabel.ifEmpty { "(unknown)" }} — this buffer is PER PROCESS, so with the audio session isolated its lines are not in this file")
                appendLine("exported: ${ReportWriter.displayTimestamp()}")
                appendLine("lines: ${lines.size}" + if (dropped > 0) " (oldest $dropped dropped)" else "")
                appendLine()
                appendLine("Read this by area. Each line says which branch was taken,")
                appendLine("so a fault that never happened leaves no line at all —")
                appendLine("an absent line is itself evidence.")
                appendLine()
            }
        // Each line gets its own newline, so the file also ends with one.
        val body = header + snapshot().joinToString(separator = "") { "$it\n" }
        return ReportWriter.write(
            context.applicationContext,
            "minotia-trace-${ReportWriter.fileTimestamp()}.txt",
            body,
            DIRECTORY,
        )
    }

    /**
     * Uses the same DIRECTORY name that export passes to ReportWriter.write.
     */
    fun directory(context: Context) = File(context.filesDir, DIRECTORY)

    /**
     * A new formatter per call, because SimpleDateFormat is not thread-safe and record runs on any
     * thread.
     */
    private fun timestamp() =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
            .format(Date())

    private const val DIRECTORY = "session-trace"
}
