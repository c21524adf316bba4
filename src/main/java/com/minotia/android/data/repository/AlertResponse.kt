package com.minotia.android.data.repository

import com.google.gson.annotations.SerializedName

/**
 * A group-alert status - the `declared_by` / `declared_at` / `reason` / `live` / `group_id`
 * fields, each of which may be absent.
 */
internal data class AlertResponse(
    @SerializedName("declared_by") val declaredBy: String? = null,
    @SerializedName("declared_at") val declaredAt: Double? = null,
    val reason: String? = null,
    val live: Boolean? = null,
    @SerializedName("group_id") val groupId: String? = null
)
