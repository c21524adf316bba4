package com.minotia.android.data.messages

/** The kind of endpoint a message is addressed to, as the messages service names it. */
enum class RecipientType(val wireName: String) {
    USER("user"),
    GROUP("group");

    companion object {
        /** The entry whose wire name is [name], or null for one this client doesn't know. */
        fun fromWireName(name: String): RecipientType? =
            entries.firstOrNull { it.wireName == name }
    }
}
