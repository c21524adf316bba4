package com.minotia.android.ui.scaffold

/**
 * What the floor is doing, as this UA last knew it. `Unknown` is a real state, distinct from "no
 * talker".
 */
sealed interface FloorClaim {
    data object Idle : FloorClaim
    data class Receiving(val speaker: String, val elapsedSeconds: Int) : FloorClaim
    data class Transmitting(val elapsedSeconds: Int, val remainingSeconds: Int? = null) : FloorClaim
    /**
     * Kept apart from Idle. mayDeclareWhile still allows declaring in this state.
     */
    data object Unknown : FloorClaim
}
