package com.minotia.android.data.audio

/**
 * Given the per-talkspurt receiver-report summary, decides whether to step the encoder down a
 * rung, step it back up a rung, or hold.
 *
 * ## Step-down
 *   When the worst member's loss, taken only from reports whose window is at least
 *   [MIN_WINDOW_SECONDS_FOR_STEP_DOWN] seconds long, is at or above [STEP_DOWN_LOSS_PERCENT]
 *   (5 %), step to the next worse rung. At the floor the rung holds.
 *
 * ## Step-up
 *   When the worst member's loss is under [STEP_UP_LOSS_PERCENT] (2 %) and the clean-run
 *   window is complete, step back one rung. At the ceiling the rung holds.
 *
 * ## Members without a report
 *   When at least one reachable member sent no report for the talkspurt, the controller HOLDS
 *   rather than stepping up, since "no evidence" is not "clean". The exception is aged
 *   evidence: if the worst aged report and any current report are under [STEP_UP_LOSS_PERCENT]
 *   and the clean-run window is complete, the controller steps up.
 *
 * ## Small-sample guard
 *   When loss at or above [STEP_DOWN_LOSS_PERCENT] was only seen on windows shorter than
 *   [MIN_WINDOW_SECONDS_FOR_STEP_DOWN] seconds, the controller HOLDS the rung instead of
 *   stepping down and counts the talkspurt in [sampleTooSmallToStepDown]. The held state is
 *   visible via [lastDecision].
 *
 * ## Dwell
 *   At most one step per talkspurt. Step-down-worthy loss, a small-sample flag and every step
 *   clear the clean-run window, so loss must again define the rung.
 *
 * ## Per-rung dwell accumulation
 *   A single voice session can cross several rungs, so the time spent on each rung is tracked.
 *   Each completed talkspurt's duration is attributed to the rung in effect before that
 *   talkspurt's decision, and exposed via [dwellMillisOn] and [dwellTalkspurtsOn].
 *
 * Pure JVM: a state machine the owner drives with per-talkspurt summaries.
 */
class AdaptiveBitrateController(
    private val startingRung: BitrateRung = DEFAULT_RUNG,
) {

    /** The rung the next encoder should start on. */
    var rung: BitrateRung = startingRung
        private set

    /** Why the latest decision was made. Exposed so tests and the UI can narrate the logic. */
    var lastDecision: RungDecision = RungDecision(startingRung, RungReason.INITIAL, null, null, 0)
        private set

    /** Count of talkspurts that ended with at least one reachable member missing a report. */
    var talkspurtsWithUnknownMember: Int = 0
        private set

    /**
     * Increments once per talkspurt whose reports flagged a step-down, but only on windows
     * shorter than [MIN_WINDOW_SECONDS_FOR_STEP_DOWN], so the controller HELD instead of
     * stepping down. Distinct from [talkspurtsWithUnknownMember]: a hold-because-unknown means
     * a reachable member had no evidence; a hold-because-small-sample means evidence arrived
     * but it was too short to trust.
     */
    var sampleTooSmallToStepDown: Int = 0
        private set

    /** Milliseconds spent on each rung, accumulated over completed talkspurts. */
    private val dwellMillis: MutableMap<BitrateRung, Long> = LinkedHashMap()

    /** Count of talkspurts whose duration is attributed to a given rung. Paired with [dwellMillis]. */
    private val dwellTalkspurts: MutableMap<BitrateRung, Int> = LinkedHashMap()

    /** Count of talkspurts fed through this controller. */
    private var talkspurts: Int = 0

    /**
     * Cleared on every step and on any step-down-worthy or small-sample loss. Loss between 2 % and
     * 5 % leaves it untouched.
     */
    private val cleanRunWindow = CleanRunWindow()

    /**
     * Boundaries: exactly 5.0 % steps down and exactly 2.0 % holds. Loss in [2.0, 5.0) never moves
     * the rung.
     */
    companion object {
        /** Worst-member loss at or above this percent forces a step DOWN. */
        const val STEP_DOWN_LOSS_PERCENT: Double = 5.0

        /** Worst-member loss below this percent is a candidate for a step UP. */
        const val STEP_UP_LOSS_PERCENT: Double = 2.0

        /**
         * Minimum report window length (seconds) required to step DOWN. Shorter windows that
         * flag loss do NOT drive a step down; the rung HOLDS instead.
         */
        const val MIN_WINDOW_SECONDS_FOR_STEP_DOWN: Int = 2

        /** The starting rung for a fresh session. */
        val DEFAULT_RUNG: BitrateRung = BitrateRung.WIDEBAND_24
    }

    /**
     * Feed one completed talkspurt's per-member receiver-report summary and its duration.
     *
     * [reports] is the list of receiver reports for the talkspurt.
     * [reachableMembersWithoutReport] is the count of reachable members that were expected to
     * report but did NOT appear in the list.
     *
     * [durationMillis] is the talkspurt's length; the dwell accumulator attributes it to the
     * current rung.
     *
     * [agedReports] are older reports that feed the clean-run window and can justify a step UP
     * while a member is missing a report.
     *
     * [nowMillis] is the clock at talkspurt END; the clean-run window uses it to decide
     * whether the recent run has lasted long enough for a step UP.
     *
     * Returns the decision (the same value as [lastDecision] once this returns).
     */
    fun onTalkspurtEnded(
        reports: List<ReceiverReport>,
        reachableMembersWithoutReport: Int,
        durationMillis: Long,
        agedReports: List<ReceiverReport> = emptyList(),
        nowMillis: Long,
    ): RungDecision {
        // Counted before deciding, so the decision's talkspurtIndex includes this talkspurt. The
        // first call reports 1.
        talkspurts++
        dwellMillis[rung] = (dwellMillis[rung] ?: 0L) + durationMillis
        dwellTalkspurts[rung] = (dwellTalkspurts[rung] ?: 0) + 1

        // Evidence presented in THIS talkspurt goes into the run buffer first, followed by the
        // aged evidence.
        cleanRunWindow.offer(reports, nowMillis)
        cleanRunWindow.offer(agedReports, nowMillis)

        // Null only when reports is empty. It ranges over all windows, including short ones, and
        // feeds the small-sample check and the hold and step-up branches.
        val worst = reports.maxByOrNull { it.networkLossPercent }
        val worstLossAll = worst?.networkLossPercent
        // Only drive step-DOWN evaluation off reports whose window is long enough to be
        // meaningful.
        val worstForStepDown = reports
            .filter { it.windowSeconds >= MIN_WINDOW_SECONDS_FOR_STEP_DOWN }
            .maxByOrNull { it.networkLossPercent }
        // Null when no report has a window of at least MIN_WINDOW_SECONDS_FOR_STEP_DOWN seconds.
        // In that case only the small-sample branch can react to high loss.
        val worstLossForStepDown = worstForStepDown?.networkLossPercent

        // Loss above threshold was seen, but not on any window long enough to act on.
        val sampleTooSmall = worstLossAll != null &&
            worstLossAll >= STEP_DOWN_LOSS_PERCENT &&
            (worstLossForStepDown == null || worstLossForStepDown < STEP_DOWN_LOSS_PERCENT)
        // Example: a 6 % report on a 1 s window and a 3 % report on a 3 s window give 6 overall
        // but 3 for step-down, so the controller holds and this counter rises.
        if (sampleTooSmall) sampleTooSmallToStepDown++

        val unknownMember = reachableMembersWithoutReport > 0
        // Counted whatever branch wins. A talkspurt that steps down can still raise this counter,
        // and so can one that also raised sampleTooSmallToStepDown.
        if (unknownMember) talkspurtsWithUnknownMember++

        val decision: RungDecision = when {
            // 1) Worst member >= step-DOWN over a long enough window: step DOWN, or hold at
            //    the floor.
            worstLossForStepDown != null && worstLossForStepDown >= STEP_DOWN_LOSS_PERCENT -> {
                // Cleared even at the floor, so the climb back needs a full clean run after the
                // last bad talkspurt.
                cleanRunWindow.clear()  // loss resets the run.
                if (rung.isFloor) {
                    decide(RungReason.HOLDING_AT_FLOOR, worstLossForStepDown, worstForStepDown?.memberId)
                } else {
                    // A higher ordinal is a worse rung. Stepping down adds one and stepping up
                    // subtracts one, so the entries' order must run from best to worst.
                    rung = BitrateRung.entries[rung.ordinal + 1]
                    decide(RungReason.STEPPED_DOWN_ON_NETWORK_LOSS, worstLossForStepDown, worstForStepDown?.memberId)
                }
            }

            // 2) Flagged above threshold on a too-short sample: HOLD. The flagged loss still
            //    means this is not a clean stretch, so the clean run is cleared too.
            sampleTooSmall -> {
                // High loss on a short window still counts as unclean, so the run restarts even
                // though the rung holds.
                cleanRunWindow.clear()
                decide(RungReason.HOLDING_SAMPLE_TOO_SMALL, worstLossAll, worst?.memberId)
            }

            // 3) At least one reachable member has no evidence for this talkspurt: HOLD,
            //    unless the aged evidence is clean and the clean run is complete.
            unknownMember -> {
                // This branch sits above the step-up branch. A clean current report never climbs
                // while a member is missing, unless aged evidence agrees. An empty agedReports
                // list means hold.
                val agedClean = agedCleanEnough(agedReports) &&
                    (worstLossAll == null || worstLossAll < STEP_UP_LOSS_PERCENT)
                if (agedClean && !rung.isCeiling) {
                    if (cleanRunWindow.isComplete(nowMillis)) {
                        rung = BitrateRung.entries[rung.ordinal - 1]
                        // Clearing after a climb makes each further climb wait for a fresh
                        // complete run, so steps happen at most one per run.
                        cleanRunWindow.clear()
                        decide(RungReason.STEPPED_UP_ON_AGED_EVIDENCE, worstLossAll, worst?.memberId)
                    } else {
                        decide(RungReason.HOLDING_CLEAN_RUN_TOO_SHORT, worstLossAll, worst?.memberId)
                    }
                } else {
                    decide(RungReason.HOLDING_MEMBER_UNKNOWN, worstLossAll, worst?.memberId)
                }
            }

            // 4) Worst loss below the step-up threshold: step UP once the clean run is
            //    complete, or hold at the ceiling.
            worstLossAll != null && worstLossAll < STEP_UP_LOSS_PERCENT -> {
                // Ceiling check comes first, so the window is never consulted or cleared here.
                if (rung.isCeiling) {
                    decide(RungReason.HOLDING_AT_CEILING, worstLossAll, worst?.memberId)
                } else if (cleanRunWindow.isComplete(nowMillis)) {
                    rung = BitrateRung.entries[rung.ordinal - 1]
                    cleanRunWindow.clear()
                    decide(RungReason.STEPPED_UP_AFTER_CLEAN_RUN, worstLossAll, worst?.memberId)
                } else {
                    decide(RungReason.HOLDING_CLEAN_RUN_TOO_SHORT, worstLossAll, worst?.memberId)
                }
            }

            // 5) Worst loss in the [STEP_UP, STEP_DOWN) band: hold the rung and leave the
            //    clean-run window alone.
            worstLossAll != null -> decide(RungReason.HOLDING_CLEAN_RUN_TOO_SHORT, worstLossAll, worst?.memberId)

            // 6) No reports and no member missing a report: hold as unknown.
            else -> decide(RungReason.HOLDING_MEMBER_UNKNOWN, null, null)
        }
        // Set only after the rung and counters are final, so lastDecision always matches the
        // returned value.
        lastDecision = decision
        return decision
    }

    /**
     * Aged evidence is clean enough when its worst member's loss is below the step-up bar.
     * The clean-run completeness check continues to gate the actual climb.
     */
    private fun agedCleanEnough(aged: List<ReceiverReport>): Boolean {
        // No aged reports gives false, so an empty list never justifies a climb.
        val worst = aged.maxByOrNull { it.networkLossPercent } ?: return false
        // Exactly 2.0 % is not clean enough, which matches the strict less-than used for fresh
        // reports.
        if (worst.networkLossPercent >= STEP_UP_LOSS_PERCENT) return false
        return true
    }

    /**
     * Reads the current rung, so it must run after any reassignment of rung in the caller.
     */
    private fun decide(reason: RungReason, loss: Double?, member: String?): RungDecision =
        RungDecision(
            rung = rung,
            reason = reason,
            worstNetworkLossPercent = loss,
            worstMemberId = member,
            talkspurtIndex = talkspurts,
        )

    /** Milliseconds of dwell on [rung], summed over completed talkspurts. Zero when never on [rung]. */
    fun dwellMillisOn(rung: BitrateRung): Long = dwellMillis[rung] ?: 0L

    /** Number of completed talkspurts that were attributed to [rung]. */
    fun dwellTalkspurtsOn(rung: BitrateRung): Int = dwellTalkspurts[rung] ?: 0

    /** Human-readable summary of the clean-run window as of [nowMillis]. */
    fun cleanRunSummary(nowMillis: Long): String = cleanRunWindow.summary(nowMillis)
}
