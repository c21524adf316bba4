package com.minotia.android.data.audio

/** The performance mode the stream was granted. */
enum class OboePerformance {
    /**
     * Declaration order fixes each value's ordinal.
     */
    LOW_LATENCY, POWER_SAVING, NONE, UNKNOWN;
}
