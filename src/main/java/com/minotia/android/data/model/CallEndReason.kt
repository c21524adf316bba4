package com.minotia.android.data.model

/**
 * End-of-call reasons with their wire strings. [OTHER] has an empty wire string and
 * is never matched directly; [fromWire] returns it for empty, null or unknown values.
 */
enum class CallEndReason(val wire: String) {
    ENDED("ended"),
    DECLINED("declined"),
    UNANSWERED("unanswered"),
    EXPIRED("expired"),
    EMERGENCY("emergency"),
    KEY_UNAVAILABLE("key_unavailable"),
    CALLEE_NOT_LICENSED("callee_not_licensed"),
    OTHER("");

    companion object {
        /**
         * The isNotEmpty guard stops an empty value from matching OTHER's wire string; it still
         * reaches OTHER through the fallback.
         */
        fun fromWire(value: String?): CallEndReason =
            entries.firstOrNull { it.wire.isNotEmpty() && it.wire == value } ?: OTHER
    }
}
