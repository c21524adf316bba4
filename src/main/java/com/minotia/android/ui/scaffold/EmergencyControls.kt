package com.minotia.android.ui.scaffold

import com.minotia.android.data.repository.MemberLocation

/**
 * Behaviour + state for the emergency acknowledge / stand-down flow.
 *
 * [standDown] holds the stand-down state; [acknowledged] tells whether the
 * emergency has been acknowledged. [declarerLocation] is the declarer's
 * location, or `null` when it is not known.
 */
data class EmergencyControls(
    val onAcknowledge: () -> Unit,
    val onStandDown: () -> Unit,
    val standDown: StandDownState,
    val acknowledged: Boolean,
    val declarerLocation: MemberLocation?,
)
