package com.minotia.android.ui.scaffold

internal object ChromeNumbers {
    /** Elapsed timer: M:SS, or H:MM:SS past an hour. */
    fun elapsed(totalSeconds: Int): String {
        // Negative input clamps to zero, so the timer never shows a minus sign.
        val total = totalSeconds.coerceAtLeast(0)
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        // For example, 3725 s gives 1:02:05 and 125 s gives 2:05; Locale.ROOT keeps ASCII digits
        // under any device locale.
        return if (h > 0) "%d:%02d:%02d".format(java.util.Locale.ROOT, h, m, s)
        else "%d:%02d".format(java.util.Locale.ROOT, m, s)
    }

    /** Plain integer. */
    fun plain(value: Int): String = "%d".format(java.util.Locale.ROOT, value)

    /** Coordinate readout: 5 decimals. */
    fun coordinate(value: Double): String = "%.5f".format(java.util.Locale.ROOT, value)

    /** Percentage: 1 decimal. */
    fun percent(value: Double): String = "%.1f%%".format(java.util.Locale.ROOT, value)
}
