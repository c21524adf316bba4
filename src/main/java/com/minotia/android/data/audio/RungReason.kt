package com.minotia.android.data.audio

/**
 * Why the rung selection moved, or did not.
 */
enum class RungReason {
    INITIAL,
    /**
     * STEPPED_* values mean the rung moved; HOLDING_* values mean it stayed.
     */
    STEPPED_DOWN_ON_NETWORK_LOSS,
    STEPPED_UP_AFTER_CLEAN_RUN,
    HOLDING_CLEAN_RUN_TOO_SHORT,
    HOLDING_AT_FLOOR,
    HOLDING_AT_CEILING,
    HOLDING_MEMBER_UNKNOWN,
    HOLDING_DEVICE_LOSS_ONLY,
    HOLDING_SAMPLE_TOO_SMALL,
    STEPPED_UP_ON_AGED_EVIDENCE,
}
