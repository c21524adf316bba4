package com.minotia.android.data.messages

/** A talkgroup the device can converse in (its membership). A pure value, so the model builder
 *  is trivially unit-testable. */
data class ConversationGroup(val mcGroupId: String, val name: String)
