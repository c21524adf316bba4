package com.minotia.android.data.messages

/** Coarse category of an attachment, used to apply a per-kind size cap. */
enum class AttachmentKind(val wireName: String) {
    IMAGE("image"),
    AUDIO("audio"),
    VIDEO("video"),
    FILE("file"),
    ;

    companion object {
        /**
         * Exact, case-sensitive match; an unknown name gives null.
         */
        fun fromWireName(name: String): AttachmentKind? = entries.firstOrNull { it.wireName == name }
    }
}
