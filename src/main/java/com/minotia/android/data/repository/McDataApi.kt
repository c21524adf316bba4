/*
 * Retrofit declarations for messages and attachments: listing a conversation by recipient type and
 * id, posting a draft, marking one message read, uploading a file as multipart with its content
 * type, and fetching an attachment body in two ways.
 */
package com.minotia.android.data.repository

import com.minotia.android.data.model.Attachment
import com.minotia.android.data.model.Message
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Streaming

/**
 * Message and attachment endpoints.
 */
internal interface McDataApi {

    @GET("messages/{recipient_type}/{recipient_id}")
    suspend fun listMessages(
        @Path("recipient_type") recipientType: String,
        @Path("recipient_id") recipientId: String,
    ): List<Message>

    @POST("messages")
    suspend fun sendMessage(@Body draft: MessageDraftDto): Message

    @POST("messages/{message_id}/read")
    suspend fun markRead(@Path("message_id") messageId: String): Message

    @Multipart
    @POST("attachments")
    suspend fun uploadAttachment(
        @Part file: MultipartBody.Part,
        @Part("content_type") contentType: RequestBody,
    ): Attachment

    @GET("attachments/{attachment_id}")
    @Streaming
    suspend fun streamAttachment(
        @Path("attachment_id") attachmentId: String,
    ): ResponseBody

    @GET("attachments/{attachment_id}")
    suspend fun downloadAttachment(
        @Path("attachment_id") attachmentId: String,
    ): ResponseBody
}
