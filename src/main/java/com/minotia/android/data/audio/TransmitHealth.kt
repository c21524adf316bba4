package com.minotia.android.data.audio

/** What the capture-and-send chain is doing right now, decided from its own counters. */
enum class TransmitHealth {
    /** Not transmitting. */
    NOT_TRANSMITTING,

    /** Transmission is starting. */
    STARTING,

    /** Audio is being captured, encoded and sent. */
    HEALTHY,

    /** The microphone produced no audio. */
    MICROPHONE_PRODUCED_NOTHING,

    /** The microphone stopped delivering audio while transmitting. */
    MICROPHONE_STOPPED_EARLY,

    /** The encoder produced no output. */
    ENCODER_PRODUCED_NOTHING,

    /**
     * Declaration order follows the chain from microphone to encoder to socket to relay; ordinal
     * and entries reflect that order, so moving an entry changes both.
     */
    NOT_SIGNED,

    /** Nothing left the socket. */
    NOTHING_LEFT_THE_SOCKET,

    /** Audio left the device. */
    LEFT_THE_DEVICE,

    /** The registration has lapsed. */
    REGISTRATION_LAPSED,

    /** The relay is not acknowledging. */
    RELAY_NOT_ACKNOWLEDGING,

    /** The network is refusing sends. */
    NETWORK_REFUSING_SENDS,
}
