package com.minotia.android.ui.scaffold

import androidx.compose.runtime.compositionLocalOf

val LocalOpenVideoCall = compositionLocalOf<((String, Boolean) -> Unit)?> { null }

/** Dock height for the call face; falls back to 64 when no positive height is known. */
val ChromeState.callDockHeightDp: Int
    get() = dockHeightDp.takeIf { it > 0 } ?: 64

/** Which call face the dock renders. */
val CallClaim.face: CallFace
    get() = when {
        // Active wins over incoming, so a call flagged both renders as the live call.
        active -> CallFace.ACTIVE
        incoming -> CallFace.INCOMING
        else -> CallFace.OUTGOING
    }

/**
 * The talk button face. Order matters: an unknown floor leads everything, then
 * transmitting, then a queued position, then receiving.
 */
val ChromeState.pttFace: PttFace
    get() = when {
        floor is FloorClaim.Unknown -> PttFace.DEAD
        floor is FloorClaim.Transmitting -> PttFace.RELEASE
        // Checked before Receiving, so a member queued while another talks sees the hold face.
        // Unknown and Transmitting still override a queue position.
        queuePosition != null -> PttFace.HOLD_QUEUED
        floor is FloorClaim.Receiving -> PttFace.QUEUE
        else -> PttFace.TALK
    }

/** What occupies the bottom status line (emergency > floor > location). */
val ChromeState.statusLineClaim: StatusLineClaim
    get() {
        // An emergency takes the line whatever the floor state.
        emergency?.let { return StatusLineClaim.Emergency(it) }
        return when (floor) {
            is FloorClaim.Transmitting, is FloorClaim.Receiving ->
                StatusLineClaim.Floor(floor)
            // There is no else branch, so a new floor state fails to compile here until it picks a
            // status line.
            FloorClaim.Idle, FloorClaim.Unknown ->
                StatusLineClaim.Location(area, link)
        }
    }

/** Height of the status line for the current claim. */
val ChromeState.statusLineHeightDp: Int
    get() = ChromeGeometry.statusLineHeightDp(statusLineClaim)

/** Whether the stand-down affordance shows. Fail closed: no live emergency or
 *  an unknown local member shows no end control. */
val ChromeState.canStandDownEmergency: Boolean
    get() {
        val emergency = emergency ?: return false
        val me = myUserId ?: return false
        return EmergencyPolicy.canStandDownEmergency(emergency.declaredBy, me, myRoles)
    }

/** The full-screen face is up: a live incident the operator has not yet
 *  acknowledged. */
val ChromeState.showsEmergencyInterrupt: Boolean
    get() = emergency != null && !emergencyAcknowledged

val ChromeState.face: UiFace get() = UiFace.of(myRoles)
val ChromeState.dockFace: DockFace get() = ChromeGeometry.dockFace(area, face)
val ChromeState.dockHeightDp: Int get() = ChromeGeometry.dockHeightDp(area, face, composing)

/** Bottom-bar item set for the current face. */
val ChromeState.barItems: List<Area> get() = NavFace.barItems(face)

/** Bottom bar plus the open area when it is not one of the bar items. */
val ChromeState.statusLineSegments: List<Area> get() {
    val items = barItems
    // The area is appended only when absent, so nothing is listed twice: bar [A, B] with area C
    // gives [A, B, C].
    return if (area in items) items else items + area
}
