package com.minotia.android.data.audio

/** The sharing mode the stream was granted, which selects the ring's target. */
enum class OboeSharing {
    /**
     * targetMillis treats UNKNOWN like SHARED.
     */
    EXCLUSIVE, SHARED, UNKNOWN;
}
