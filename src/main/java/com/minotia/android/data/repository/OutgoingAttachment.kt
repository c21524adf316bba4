package com.minotia.android.data.repository

import com.minotia.android.data.messages.DraftAttachment

/** One staged file plus the way to read its bytes back, supplied by the caller. */
data class OutgoingAttachment(
    val draft: DraftAttachment,
    val readBytes: suspend () -> ByteArray,
)
