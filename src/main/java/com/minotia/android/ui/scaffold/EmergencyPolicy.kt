package com.minotia.android.ui.scaffold

/**
 * The operational policy for emergency broadcast: when and by whom a press is allowed.
 *
 * Everything here is a pure decision over plain values so it is unit-testable and reviewable in one
 * place.
 */
object EmergencyPolicy {

    /** The press-and-hold length, in milliseconds. */
    const val HOLD_MILLIS: Long = 1500L

    /** A hardware emergency key declares immediately instead of requiring a hold. */
    const val HARDWARE_KEY_HOLD_MILLIS: Long = 0L

    /** The floor priority for emergency. */
    const val EMERGENCY_FLOOR_PRIORITY: Int = 15

    /** Maximum length of a declaration reason. */
    const val REASON_MAX_LENGTH: Int = 500

    /**
     * Who may stand a group emergency down: its declarer, or anyone holding a privileged role.
     */
    fun canStandDownEmergency(declaredBy: String, me: String, myRoles: Set<String>): Boolean =
        declaredBy == me || myRoles.any { it in PRIVILEGED_ROLES }

    /** Only a privileged role may resolve an SOS. */
    fun canResolveSos(myRoles: Set<String>): Boolean =
        myRoles.any { it in PRIVILEGED_ROLES }

    /** The roles treated as authority over the whole system. */
    val PRIVILEGED_ROLES: Set<String> = setOf("mc-dispatcher", "mc-administrator")

    /**
     * Who may stand a raised incident down: an SOS only by the control room, a group emergency also
     * by its initiator.
     */
    fun standDownAudience(kind: IncidentKind): StandDownAudience = when (kind) {
        // Matches canStandDownEmergency, which allows the declarer or any privileged role.
        IncidentKind.GROUP_EMERGENCY -> StandDownAudience.INITIATOR_OR_CONTROL_ROOM
        // Matches canResolveSos, which allows only a PRIVILEGED_ROLES holder.
        IncidentKind.SOS -> StandDownAudience.CONTROL_ROOM_ONLY
    }

    /**
     * Emergency declaration is always ALLOWED, whatever the floor is doing — it is the break-in.
     */
    fun mayDeclareWhile(floor: FloorClaim): Boolean = when (floor) {
        // Every variant is listed instead of using else, so a new FloorClaim forces an explicit
        // decision. Unknown still allows declaring, so a stale floor view never blocks the
        // break-in.
        FloorClaim.Idle,
        FloorClaim.Unknown,
        is FloorClaim.Receiving,
        is FloorClaim.Transmitting -> true
    }

    /** The press has no effect on a PTT you are currently holding. */
    fun effectOnOwnTransmission(): TransmissionEffect = TransmissionEffect.UNAFFECTED

    /**
     * Clamp + trim a reason to the allowed length, so the Declare button's enabled state and the
     * request that is actually sent can never disagree.
     */
    fun sanitiseReason(raw: String?): String =
        (raw ?: "").trim().take(REASON_MAX_LENGTH)
}
