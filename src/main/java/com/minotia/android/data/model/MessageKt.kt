@file:JvmName("MessageKt")

package com.minotia.android.data.model

/** sentAt — в секундах; переводим в миллисекунды. */
val Message.sentAtMillis: Long get() = (sentAt * 1000).toLong()

/** uploadedAt — в секундах; переводим в миллисекунды. */
val Attachment.uploadedAtMillis: Long get() = (uploadedAt * 1000).toLong()
