package com.minotia.android.ui.scaffold

/**
 * What the status line shows.
 */
sealed interface StatusLineClaim {
    /** Location line: the active area and link health. */
    data class Location(val area: Area, val link: LinkHealth) : StatusLineClaim
    /** A floor claim. */
    data class Floor(val floor: FloorClaim) : StatusLineClaim
    /** An emergency claim. */
    data class Emergency(val emergency: EmergencyClaim) : StatusLineClaim
}
