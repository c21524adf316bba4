package com.minotia.android.ui.scaffold

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The local acknowledgement mirror. The emergency face is acknowledged per
 *  incident: an incident is keyed by initiator + declaredAt, so a new incident
 *  shows again while the acknowledged one stays dismissed. */
object EmergencyAcknowledgement {
    /**
     * This is Compose state, so screens reading isAcknowledged recompose when the acknowledged
     * incident changes.
     */
    private var acknowledgedKey: String? by mutableStateOf(null)

    /** Acknowledge the given incident; a null claim clears the acknowledgement. */
    fun acknowledge(claim: EmergencyClaim?) {
        // Only one incident is remembered, and acknowledging another replaces the previous key.
        acknowledgedKey = claim?.key
    }

    /** Whether this live incident has been acknowledged. */
    fun isAcknowledged(claim: EmergencyClaim?): Boolean =
        claim != null && acknowledgedKey == claim.key

    /** Clear any acknowledgement. */
    fun reset() {
        acknowledgedKey = null
    }
}
