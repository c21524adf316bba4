package com.minotia.android.data.messages

/** A config value controlling incoming-message notification behaviour, chosen at compose time
 *  for the recipient, with its wire name. */
enum class NotificationMode(val wireName: String) {
    /**
     * wireName is the value sent to the server. Renaming a constant leaves it unchanged.
     */
    SINGLE("single"),
    REPEATED("repeated"),
    NONE("none"),
}
