package com.minotia.android.data

/**
 * The build-time switches of the native audio migration.
 *
 * Each [MigrationStage] is either closed (proven, stays on) or under trial. [rejectionReason]
 * rejects native stages without process isolation and more than one stage under trial at once.
 */
object AudioEngineConfig {
    /** Run the audio engines in a separate `:audio` process. Closed stage. */
    const val ISOLATE_AUDIO_PROCESS: Boolean = true

    /** Record the loopback stream. Off. */
    const val RECORD_LOOPBACK: Boolean = false

    /** Playback and capture as one audio unit. Off. */
    const val USE_DUPLEX_AUDIO: Boolean = false

    /** Oboe owns playout. Trial stage, off. */
    const val USE_OBOE_OUTPUT: Boolean = false

    /** libopus behind JNI. Closed stage. */
    const val USE_NATIVE_OPUS: Boolean = true

    /** NetEQ in front of playout. Trial stage, off. */
    const val USE_NETEQ: Boolean = false

    fun isPermittedCombination(isolated: Boolean, oboe: Boolean, nativeOpus: Boolean, neteq: Boolean): Boolean =
        rejectionReason(isolated, oboe, nativeOpus, neteq) == null

    /** Stages whose switch is ON. */
    private fun enabledStages(isolated: Boolean, oboe: Boolean, nativeOpus: Boolean, neteq: Boolean): List<MigrationStage> =
        buildList {
            // The add order sets the order of labels in the trial rejection message.
            if (isolated) add(MigrationStage.ISOLATION)
            if (oboe) add(MigrationStage.OBOE)
            if (nativeOpus) add(MigrationStage.NATIVE_OPUS)
            if (neteq) add(MigrationStage.NETEQ)
        }

    /** Why a combination of switches is not allowed, or null when it is. */
    fun rejectionReason(isolated: Boolean, oboe: Boolean, nativeOpus: Boolean, neteq: Boolean): String? {
        val enabled = enabledStages(isolated, oboe, nativeOpus, neteq)
        // Checked first, so this reason wins even when too many trials are also on. isolated=false
        // with oboe=true and neteq=true returns this message.
        if (enabled.any { it.native } && !isolated) {
            return "native audio without process isolation"
        }
        // Closed stages never count. The current switches turn on ISOLATION and NATIVE_OPUS, both
        // closed, so the result is null. With oboe and neteq on it reads "more than one stage
        // under trial at once: Oboe playout + NetEQ".
        val underTrial = enabled.filter { !it.closed }
        if (underTrial.size > 1) {
            return "more than one stage under trial at once: " + underTrial.joinToString(" + ") { it.label }
        }
        return null
    }

    val configurationRejectionReason: String?
        get() = rejectionReason(ISOLATE_AUDIO_PROCESS, USE_OBOE_OUTPUT, USE_NATIVE_OPUS, USE_NETEQ)

    val summary: String
        get() = "isolated=$ISOLATE_AUDIO_PROCESS oboe=$USE_OBOE_OUTPUT nativeOpus=$USE_NATIVE_OPUS neteq=$USE_NETEQ"

    /**
     * Counts isolation as a stage, so it is true with the current switches.
     */
    val anyStageEnabled: Boolean
        get() = ISOLATE_AUDIO_PROCESS || USE_OBOE_OUTPUT || USE_NATIVE_OPUS || USE_NETEQ
}
