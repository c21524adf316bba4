package com.minotia.android.ui.scaffold

/**
 * Pure copy/behaviour for every [EmergencyOutcome]. No Android dependency, so the mapping is a
 * reviewable table.
 */
object EmergencyMessaging {

    /**
     * Exhaustive over the sealed type with no else, so a new outcome will not compile until it is
     * classified here. AlreadyLive counts as success because the press was counted, not failed.
     */
    fun isFailure(outcome: EmergencyOutcome): Boolean = when (outcome) {
        is EmergencyOutcome.Declared, is EmergencyOutcome.AlreadyLive -> false
        is EmergencyOutcome.Refused, is EmergencyOutcome.NotSent -> true
    }

    /** Whether this outcome MUST be answered with the physical radio rather than retried. */
    fun mustFallBackToRadio(outcome: EmergencyOutcome): Boolean =
        outcome is EmergencyOutcome.NotSent

    /** Text for the persistent outcome line and the spoken cue. */
    fun line(outcome: EmergencyOutcome): String = when (outcome) {
        is EmergencyOutcome.Declared ->
            "Emergency declared. Everyone in the group has been told."

        is EmergencyOutcome.AlreadyLive ->
            "Already declared by ${outcome.declaredBy}. Your press was counted."

        is EmergencyOutcome.Refused ->
            "The service refused the declaration" +
                (outcome.serviceSaid?.let { ": $it" } ?: " (${outcome.status}).") +
                " YOU HAVE NOT BEEN ANNOUNCED."

        is EmergencyOutcome.NotSent ->
            "\uD83D\uDD34 COULD NOT SEND — nobody has been told. Use the radio. (${outcome.cause})"
    }
}
