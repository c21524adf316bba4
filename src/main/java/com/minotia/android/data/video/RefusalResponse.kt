/*
 * Gson-mapped refusal with a code and a message, both nullable.
 */
package com.minotia.android.data.video

import com.google.gson.annotations.SerializedName

data class RefusalResponse(
    @SerializedName("code") val code: String?,
    @SerializedName("message") val message: String?,
)
