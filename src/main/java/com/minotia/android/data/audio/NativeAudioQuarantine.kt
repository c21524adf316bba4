package com.minotia.android.data.audio

/**
 * Durable crash accounting for native audio.
 *
 * Everything here is pure — no Android, no clocks. The Android-facing half is
 * [NativeAudioGuard].
 */
internal data class NativeAudioQuarantine(
    /** Consecutive native crashes seen while a native attempt was open. */
    val consecutiveCrashes: Int = 0,
    /** Once true, [mayUseNativeEngine] refuses native audio. */
    val quarantined: Boolean = false,
    /** Recorded for diagnostics; the charge is the breadcrumb, not the reason. */
    val lastVerdict: NativeExitVerdict = NativeExitVerdict.CLEAN,
    /** Unseen non-clean deaths that were not charged as native crashes. */
    val uncharged: Int = 0
) {
    /** Diagnostic summary. */
    val summary: String
        get() = "crashes=$consecutiveCrashes uncharged=$uncharged " +
            "quarantined=$quarantined last=$lastVerdict"
}

/** Consecutive charged native crashes after which native audio is quarantined. */
internal const val MAX_CONSECUTIVE_NATIVE_CRASHES = 2

/**
 * Account for one process death.
 *
 * A death is charged only when it was a native crash **and** [breadcrumbOpen] shows
 * a native attempt was in flight. Any other non-clean death only counts as uncharged.
 */
internal fun applyNativeExit(
    current: NativeAudioQuarantine,
    verdict: NativeExitVerdict,
    breadcrumbOpen: Boolean
): NativeAudioQuarantine =
    if (verdict == NativeExitVerdict.CRASHED_NATIVE && breadcrumbOpen) {
        // From 0 a charge gives 1 (still allowed); the next gives 2, which meets
        // MAX_CONSECUTIVE_NATIVE_CRASHES and quarantines.
        val crashes = current.consecutiveCrashes + 1
        // Once set, further charges keep it true; only markNativeStable clears it. The uncharged
        // count is left alone.
        current.copy(
            consecutiveCrashes = crashes,
            quarantined = crashes >= MAX_CONSECUTIVE_NATIVE_CRASHES,
            lastVerdict = verdict
        )
    } else {
        // Uncharged deaths, including a native crash without the breadcrumb, never reset or raise
        // the streak.
        val clean = verdict == NativeExitVerdict.CLEAN
        current.copy(
            lastVerdict = verdict,
            uncharged = current.uncharged + if (clean) 0 else 1
        )
    }

/** Resets the crash counter and lifts the quarantine; [NativeAudioQuarantine.uncharged] is kept. */
internal fun markNativeStable(current: NativeAudioQuarantine): NativeAudioQuarantine =
    current.copy(
        consecutiveCrashes = 0,
        quarantined = false,
        lastVerdict = NativeExitVerdict.CLEAN
    )

/**
 * May this process run native audio?
 *
 * Both conditions are necessary: the user's flag and the absence of a quarantine.
 */
internal fun mayUseNativeEngine(
    flagEnabled: Boolean,
    quarantine: NativeAudioQuarantine
): Boolean = flagEnabled && !quarantine.quarantined
