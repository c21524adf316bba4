package com.minotia.android.ui.scaffold

/**
 * The five PTT control states a push-to-talk button can render.
 */
enum class PttFace {
    TALK,
    QUEUE,
    RELEASE,
    HOLD_QUEUED,
    DEAD,
}
