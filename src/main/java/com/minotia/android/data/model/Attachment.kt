package com.minotia.android.data.model

import com.google.gson.annotations.SerializedName

/** An uploaded media object. */
data class Attachment(
    @SerializedName("id") val id: String,
    @SerializedName("uploader_id") val uploaderId: String,
    /** MIME type, e.g. image/jpeg. */
    @SerializedName("content_type") val contentType: String,
    @SerializedName("kind") val kind: String,
    @SerializedName("filename") val filename: String,
    @SerializedName("size_bytes") val sizeBytes: Long,
    @SerializedName("sha256") val sha256: String,
    @SerializedName("uploaded_at") val uploadedAt: Double,
)
