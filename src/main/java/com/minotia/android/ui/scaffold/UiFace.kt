package com.minotia.android.ui.scaffold

/**
 * The face a signed-in operator lands on, resolved from their roles.
 *
 * Roles are trimmed and lowercased, then: administrator ⇒ ADMIN,
 * otherwise dispatcher ⇒ DISPATCHER, everyone else ⇒ USER.
 */
enum class UiFace {
    USER,
    DISPATCHER,
    ADMIN,
    ;

    companion object {
        const val ADMIN_ROLE = "mc-administrator"
        const val DISPATCHER_ROLE = "mc-dispatcher"

        fun of(roles: Set<String>): UiFace {
            // Case and surrounding spaces are ignored, so " MC-Administrator " still matches.
            val normalized = roles.map { it.trim().lowercase() }.toSet()
            return when {
                // Admin is checked first, so holding both roles gives ADMIN. An empty set gives
                // USER.
                ADMIN_ROLE in normalized -> ADMIN
                DISPATCHER_ROLE in normalized -> DISPATCHER
                else -> USER
            }
        }
    }
}
