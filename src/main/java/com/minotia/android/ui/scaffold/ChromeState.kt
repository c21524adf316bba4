package com.minotia.android.ui.scaffold

/**
 * Everything the chrome renders, as one pure-data value. The surface builds it,
 * the screens read their own slice of it, and nothing reaches around it to pull
 * extra state.
 */
data class ChromeState(
    val area: Area,
    val activeGroup: GroupSummary? = null,
    val floor: FloorClaim = FloorClaim.Idle,
    val emergency: EmergencyClaim? = null,
    val link: LinkHealth = LinkHealth.Unknown,

    val composing: Boolean = false,

    /** Floor-queue position for the hold face of the talk button. */
    val queuePosition: Int? = null,

    /** Whether a position fix is known. */
    val positionFix: Boolean = false,

    /** The local member's identity and roles, used for the stand-down and
     *  UI-face decisions. */
    val myUserId: String? = null,
    val myRoles: Set<String> = emptySet(),

    /** Whether the operator acknowledged the live incident's full-screen face. */
    val emergencyAcknowledged: Boolean = false,

    /** The current call, or null when there is no call. */
    val call: CallClaim? = null,
)
