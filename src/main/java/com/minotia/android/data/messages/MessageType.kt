package com.minotia.android.data.messages

/** The server message taxonomy, with each type's wire name. */
enum class MessageType(val wireName: String) { TEXT("text"), IMAGE("image"), VIDEO("video"), FILE("file"), QUICK("quick"), STATUS("status") }
