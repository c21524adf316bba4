@file:JvmName("SessionAlarmKt")

package com.minotia.android.service

/** Lateness up to this counts as "on time". */
internal const val LATE_TOLERANCE_MILLIS: Long = 5_000

internal fun tickMechanism(canScheduleExact: Boolean): TickMechanism =
    if (canScheduleExact) TickMechanism.EXACT_ALARM else TickMechanism.COROUTINE

/**
 * One plain-English line naming the mechanism, how much time actually passed,
 * and how much was expected.
 */
internal fun tickLine(
    mechanism: TickMechanism,
    sinceLastMillis: Long,
    expectedMillis: Long,
): String {
    // Negative when early; early always counts as on time.
    val latenessMillis = sinceLastMillis - expectedMillis
    val verdict = when {
        // Inclusive: 20000 since with 15000 expected is on time; 21000 is "LATE by 6s". Division
        // truncates, so 5999 late reads "LATE by 5s".
        latenessMillis <= LATE_TOLERANCE_MILLIS -> "on time"
        else -> "LATE by ${latenessMillis / 1000}s"
    }
    return "tick via $mechanism after ${sinceLastMillis / 1000}s " +
        "(expected ${expectedMillis / 1000}s, $verdict)"
}
