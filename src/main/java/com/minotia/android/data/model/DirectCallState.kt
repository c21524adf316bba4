package com.minotia.android.data.model

/** Server-side direct-call state; [wire] is its value on the wire. */
enum class DirectCallState(val wire: String) {
    RINGING("ringing"),
    ACTIVE("active");

    companion object {
        /**
         * A null or unknown value gives null, and toDirectCall then rejects the call.
         */
        fun fromWire(value: String?): DirectCallState? = entries.find { it.wire == value }
    }
}
