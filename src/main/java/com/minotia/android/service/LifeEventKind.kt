package com.minotia.android.service

/**
 * What the record can say.
 *
 * [TICK] is the heartbeat written while the service is alive; a gap between
 * ticks is a stretch with no sign of life.
 */
enum class LifeEventKind {
    SERVICE_CREATED,
    SESSION_JOINED,
    TICK,
    SESSION_LEFT,
    SERVICE_DESTROYED,
}
