package com.minotia.android.data.audio

/**
 * Compact form of the APM stats string for the always-visible status line: keeps
 * only the echo-related signals (ERLE, requested AEC mode, changed reference frames,
 * errors, config, measured delay, buffer and feed counters) so it stays legible at
 * a glance.
 */
internal fun compactEcho(
    stats: String,
    renderChunks: Long,
    captureFrames: Long,
    renderFrames: Long = -1,
    bufferMillis: Int = -1,
    config: String = "",
    changedFrames: Long = -1,
    errors: Long = 0,
    lastError: Int = 0
): String {
    // Prints one decimal, so "erle=12.345" shows as "12.3"; missing or non-numeric reads as "n/a".
    val erle = echoValue(stats, "erle")?.toDoubleOrNull()?.let { String.format("%.1f", it) } ?: "n/a"
    // Truncated toward zero: "delay=41.9" shows as 41.
    val delay = echoValue(stats, "delay")?.toDoubleOrNull()?.toInt()?.toString() ?: "n/a"
    // Negative counters mean "not supplied" and drop the field rather than print -1.
    val rf = if (renderFrames >= 0) " rf=$renderFrames" else ""
    val buf = if (bufferMillis >= 0) " buf=${bufferMillis}ms" else ""
    // The APM config line rides on its own line: too long to share the echo row.
    val cfg = config.trim()
    val chg = if (changedFrames >= 0) " chg=$changedFrames/$captureFrames" else ""
    // Printed even at zero, so a clean run reads "err=0".
    val err = if (errors > 0) " err=$errors($lastError)" else " err=0"
    // aec= with OFF possibly suffixed by "(mobile)".
    val aec = Regex("aec=(on|OFF)(\\(mobile\\))?").find(stats)?.value?.let { " $it" } ?: ""
    // Three lines: echo row, config row, then delay and feed counters.
    return "erle=${erle}dB$aec$chg$err\n$cfg\ndelay=${delay}ms$buf feed=$renderChunks/$captureFrames$rf"
}

/**
 * First match only; accepts an optional minus and decimals, e.g. "erle=-3.25" yields "-3.25".
 */
private fun echoValue(stats: String, name: String): String? =
    Regex("$name=(-?[0-9]+(?:\\.[0-9]+)?)").find(stats)?.groupValues?.get(1)
