/*
 * Reduces each FloorLink state to a plain enum tag that callers can compare or store without any
 * attached data.
 */
package com.minotia.android.service

enum class LinkKind {
    CONNECTED, RETRYING, GIVEN_UP;

    companion object {
        /**
         * There is no else branch, so adding a FloorLink case forces this mapping to be updated
         * before it compiles.
         */
        fun of(link: FloorLink): LinkKind = when (link) {
            FloorLink.Connected    -> CONNECTED
            is FloorLink.Retrying  -> RETRYING
            is FloorLink.GivenUp   -> GIVEN_UP
        }
    }
}
