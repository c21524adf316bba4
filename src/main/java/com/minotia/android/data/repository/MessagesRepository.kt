package com.minotia.android.data.repository

import com.minotia.android.data.messages.AttachmentKind
import com.minotia.android.data.messages.NotificationMode
import com.minotia.android.data.messages.RecipientType
import com.minotia.android.data.messages.messageTypeForAttachments
import com.minotia.android.data.model.Attachment
import com.minotia.android.data.model.Message
import com.minotia.android.data.network.ApiClientFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * The message calls: a conversation's history, mark-read, attachment upload and download, and
 * sending a draft — the file legs first, then the metadata that references them.
 */
class MessagesRepository(apiClientFactory: ApiClientFactory) {

    private val api: McDataApi = apiClientFactory.mcData.create(McDataApi::class.java)

    /** The messages exchanged with one recipient. */
    suspend fun listMessages(recipientType: RecipientType, recipientId: String): List<Message> =
        api.listMessages(recipientType.wireName, recipientId)

    /** Acknowledge one delivered message as read. */
    suspend fun markRead(messageId: String): Message = api.markRead(messageId)

    /** Upload one picked file, answering with its Attachment record. */
    suspend fun uploadAttachment(
        bytes: ByteArray,
        filename: String,
        declaredContentType: String,
    ): Attachment {
        val part = MultipartBody.Part.createFormData(
            "file",
            filename,
            bytes.toRequestBody(declaredContentType.toMediaType()),
        )
        // The content type travels twice: once as the file part's media type and once as its own
        // plain-text field.
        return api.uploadAttachment(part, declaredContentType.toRequestBody(TEXT_PLAIN))
    }

    /** Fetch one attachment's bytes, read whole on the IO dispatcher. */
    suspend fun downloadAttachment(attachmentId: String): ByteArray =
        withContext(Dispatchers.IO) {
            // use closes the response body once its bytes are read.
            api.downloadAttachment(attachmentId).use { it.bytes() }
        }

    /**
     * The same download streamed straight to [target] instead of buffered. Written to a sibling
     * `.part` that is renamed into place only once complete, so the existence of [target] means
     * the whole file, never half of it.
     *
     * @return the bytes written.
     */
    suspend fun downloadAttachmentToFile(attachmentId: String, target: File): Long =
        withContext(Dispatchers.IO) {
            // The partial file sits in the same directory as the target, so the final rename never
            // has to cross filesystems.
            val partial = File(target.parentFile, "${target.name}.part")
            try {
                // copyTo returns the byte count, so `written` is the size of the file.
                val written = api.streamAttachment(attachmentId).use { body ->
                    body.byteStream().use { input ->
                        partial.outputStream().use { output -> input.copyTo(output) }
                    }
                }
                // renameTo reports failure by returning false rather than throwing; check turns
                // that into an exception, so the catch below removes the partial file.
                check(partial.renameTo(target)) { "could not move the downloaded attachment into place" }
                written
            } catch (e: Throwable) {
                partial.delete()
                throw e
            }
        }

    /**
     * Send a draft. Each file is uploaded on its own, in pick order, with [onUploadProgress]
     * reported as each lands (`done/total`); only once every upload has finished does the message
     * record go out — so the record never references an attachment that failed to arrive.
     *
     * A failed upload aborts the whole send and the files uploaded so far are left behind.
     */
    suspend fun sendToConversation(
        recipientType: RecipientType,
        recipientId: String,
        body: String,
        notificationMode: NotificationMode,
        attachments: List<OutgoingAttachment>,
        onUploadProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Message {
        // Uploads run one after another in list order. With 3 files, progress reports 1/3, 2/3,
        // then 3/3. An empty list reports nothing and sends no attachment ids.
        val uploaded = attachments.mapIndexed { index, outgoing ->
            uploadAttachment(outgoing.readBytes(), outgoing.draft.name, outgoing.draft.contentType)
                .also { onUploadProgress(index + 1, attachments.size) }
        }
        // Kinds that fromWireName does not recognise are dropped, so only known kinds decide the
        // message type, while attachmentIds still lists every upload.
        val kinds = uploaded.mapNotNull { AttachmentKind.fromWireName(it.kind) }
        return api.sendMessage(
            MessageDraftDto(
                recipientType = recipientType.wireName,
                recipientId = recipientId,
                messageType = messageTypeForAttachments(kinds).wireName,
                body = body,
                notificationMode = notificationMode.wireName,
                attachmentIds = uploaded.map { it.id },
            ),
        )
    }

    private companion object {
        val TEXT_PLAIN = "text/plain".toMediaType()
    }
}
