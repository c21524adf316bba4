package com.minotia.android.data.audio

/** Where the network term of a latency figure came from. */
enum class NetworkTermSource {
    /** Upper-bound estimate from a REST round trip. */
    REST_UPPER_BOUND,

    /** Measured by probing the media path. */
    MEDIA_PATH_PROBE,
}
