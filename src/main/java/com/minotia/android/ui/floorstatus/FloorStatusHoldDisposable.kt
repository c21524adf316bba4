package com.minotia.android.ui.floorstatus

import androidx.compose.runtime.DisposableEffectResult
import com.minotia.android.data.model.PttHold

/**
 * Ties a PTT hold to the lifetime of a composition effect.
 */
class FloorStatusHoldDisposable(private val hold: PttHold) : DisposableEffectResult {
    override fun dispose() {
        // Abandons the hold when the effect leaves composition.
        hold.abandon()
    }
}
