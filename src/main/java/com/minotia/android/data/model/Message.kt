/*
 * Chat message read from JSON through Gson, with each field bound by @SerializedName to a
 * snake_case key. sentAt is in seconds, and sentAtMillis converts it. attachments defaults to an
 * empty list when the object is built in Kotlin.
 */
package com.minotia.android.data.model

import com.google.gson.annotations.SerializedName

data class Message(
    @SerializedName("id") val id: String,
    @SerializedName("sender_id") val senderId: String,
    @SerializedName("recipient_type") val recipientType: String,
    @SerializedName("recipient_id") val recipientId: String,
    @SerializedName("message_type") val messageType: String,
    @SerializedName("body") val body: String,
    @SerializedName("notification_mode") val notificationMode: String,
    @SerializedName("sent_at") val sentAt: Double,
    @SerializedName("read_at") val readAt: Double?,
    @SerializedName("attachments") val attachments: List<Attachment> = emptyList(),
)
