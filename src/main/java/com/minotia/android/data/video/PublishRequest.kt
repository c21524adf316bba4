/*
 * Request body that Gson writes with snake_case keys; gmkId may be null.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class PublishRequest(
    @SerializedName("mc_group_id") val mcGroupId: String,
    @SerializedName("gmk_id") val gmkId: String?,
)
