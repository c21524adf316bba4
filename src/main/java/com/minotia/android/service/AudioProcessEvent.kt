package com.minotia.android.service

/** An event affecting the audio process's health. */
enum class AudioProcessEvent {
    /** Bound; clear the outage and record the recovery if there was one outstanding. */
    CONNECTED,

    /** The binding was lost. */
    DIED,

    /** The binding was released. */
    RELEASED,
}
