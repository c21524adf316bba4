package com.minotia.android.data.messages

/** A file being attached to a draft: display name, byte size, and its declared content type. */
data class DraftAttachment(val name: String, val sizeBytes: Long, val contentType: String)
