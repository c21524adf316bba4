package com.minotia.android.data.audio

/** What the incoming audio is doing. */
enum class ReceiveHealth {
    /** No receive activity recorded in the counters. */
    NOTHING_RECEIVED,

    /** Audio is arriving and the jitter buffer is keeping the cadence. */
    HEALTHY,

    /** The link is taking losses and concealment is papering over them. */
    CONCEALING_LOSS,

    /** Packets are arriving too late to play while the buffer is already at its maximum depth. */
    NETWORK_TOO_JITTERY,

    /** Packets are arriving malformed or with an unsupported payload type. */
    RECEIVING_FOREIGN_TRAFFIC,
}
